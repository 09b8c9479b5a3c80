/*
 * Writes tagged messages to the Android log. Errors are always logged, while warning, info and
 * debug messages are dropped unless debugMode is on or, in the String overload, force is passed.
 * Each message is the function name, or "Unknown", then a colon and the error text. Error-level
 * entries are also passed to logExternal. All public methods are synchronized on the class.
 */
package pellatec.kaskoandroid.utils;

import android.content.Context;
import android.util.Log;

public class MyDriveLogger {
    /**
     * Shared by all callers; it enables the non-error levels and makes logExternal return at once.
     */
    public static boolean debugMode = false;

    /**
     * Example: a null functionName and an exception with message "timeout" log "Unknown:timeout";
     * a null exception logs just "Unknown:". Unrecognised log types log nothing.
     */
    public static synchronized void Log(String logType, String TAG, String functionName, Context context, Exception e) {
        if (functionName == null) {
            functionName = "Unknown";
        }
        StringBuilder logString = new StringBuilder();
        logString.append(functionName).append(":");
        if (e != null) {
            logString.append(e.getMessage());
        }

        if ("e".equalsIgnoreCase(logType)) {
            Log.e(TAG, logString.toString());
            logExternal(logType, TAG, functionName, (e == null) ? "null" : e.getMessage());
        } else if ("w".equalsIgnoreCase(logType) && debugMode) {
            Log.w(TAG, logString.toString());
        } else if ("i".equalsIgnoreCase(logType) && debugMode) {
            Log.i(TAG, logString.toString());
        } else if ("d".equalsIgnoreCase(logType) && debugMode) {
            Log.d(TAG, logString.toString());
        }
    }

    /**
     * Same as the six-argument form with force false.
     */
    public static synchronized void Log(String logType, String TAG, String functionName, Context context, String error) {
        Log(logType, TAG, functionName, context, error, false);
    }

    public static synchronized void Log(String logType, String TAG, String functionName, Context context, String error, boolean force) {
        if (functionName == null) {
            functionName = "Unknown";
        }
        StringBuilder logString = new StringBuilder();
        logString.append(functionName).append(":").append(error);

        if ("e".equalsIgnoreCase(logType)) {
            Log.e(TAG, logString.toString());
            logExternal(logType, TAG, functionName, error);
        } else if ("w".equalsIgnoreCase(logType) && (debugMode || force)) {
            Log.w(TAG, logString.toString());
        } else if ("i".equalsIgnoreCase(logType) && (debugMode || force)) {
            Log.i(TAG, logString.toString());
        } else if ("d".equalsIgnoreCase(logType) && (debugMode || force)) {
            Log.d(TAG, logString.toString());
        }

    }

    /**
     * Does nothing in debug mode; otherwise joins the type, tag, location and error text into a
     * three-line report.
     */
    private static void logExternal(String logType, String TAG, String functionName, String error) {
        if (debugMode) {
            return;
        }

        StringBuilder errorString = new StringBuilder();
        errorString.append("Errortype:").append(logType).append("TAG:").append(TAG).append("\n")
                .append("Location:").append(functionName).append("\n")
                .append("Error text:").append(error);
    }
}
