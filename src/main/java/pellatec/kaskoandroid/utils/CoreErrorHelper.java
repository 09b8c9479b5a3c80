/*
 * Turns SDK errors into user-facing strings and offers small network helpers. The two
 * display-string methods share one pattern: they start from the caller's default resource, swap in
 * a specific one for a few known error codes, then resolve it through the Context. They return
 * null only when no error is given. The other helpers render a throwable's stack trace as text,
 * check connectivity through ConnectivityManager or a ping, and post a log message as JSON when a
 * network is connected.
 */
package pellatec.kaskoandroid.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.bralatix.sdk.ActivationError;
import com.bralatix.sdk.GeneralError;
import com.bralatix.sdk.RecordingError;

import pellatec.kaskoandroid.R;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class CoreErrorHelper
{
    public static String getDisplayStringForRecordingError(Context context, GeneralError error, int defaultStringResource)
    {
        String result = null;
        if(error != null)
        {
            // Codes not listed below keep the caller's default, so the default must be a valid
            // string resource id.
            int displayStringResource = defaultStringResource;

            // SDK recording error codes
            switch(error.getErrorCode())
            {
                // Only the GPS-disabled and trip-too-short codes get their own message.
                case RecordingError.ERROR_GPS_DISABLED:
                    displayStringResource = R.string.recording_failed_gps_disabled;
                    break;

                case RecordingError.ERROR_TRIP_TOO_SHORT:
                    displayStringResource = R.string.recording_failed_trip_to_short;
                    break;

            }

            result = context.getString(displayStringResource);
        }
        return result;
    }

    public static String getDisplayStringForActivationError(Context context, GeneralError error, int defaultStringResource)
    {
        String result = null;
        if(error != null)
        {
            int displayStringResource = defaultStringResource;

            // SDK activation error codes
            switch(error.getErrorCode())
            {
                // Duplicate email, no connection and silenced each map to their own message. The
                // no-connection code comes from GeneralError rather than ActivationError.
                case ActivationError.ERROR_DUPLICATE_EMAIL:
                    displayStringResource = R.string.activation_failed_duplicate_email;
                    break;

                case GeneralError.ERROR_NO_CONNECTION:
                    displayStringResource = R.string.activation_failed_no_connection;
                    break;

                case ActivationError.ERROR_SILENCED:
                    displayStringResource = R.string.activation_failed_silenced;
                    break;

            }

            result = context.getString(displayStringResource);
        }
        return result;
    }

    /**
     * Returns, as one string, the same text printStackTrace would write, including causes.
     */
    public static String exceptionToString(Throwable th)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        th.printStackTrace(pw);

        return sw.toString();
    }

    public static boolean internetAvailable(ConnectivityManager conMgr)
    {
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        // Requires an active network that reports both connected and available. This checks the
        // device link only, not whether any server can be reached.
        return networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable();
    }

    public static Boolean isOnline()
    {
        Boolean result;
        Runtime runtime;
        try
        {
            runtime = Runtime.getRuntime();
            // Sends one ping to an external host and blocks the calling thread until the process
            // exits. Exit code 0 means a reply came back.
            Process ipProcess = runtime.exec("ping -c 1 www.google.com");
            int exitValue = ipProcess.waitFor();
            ipProcess.destroy();
            result = (exitValue == 0);
        }
        catch (Exception e)
        {
            // Any failure to start or wait for the process, including an interrupt, counts as
            // offline.
            result = false;
        }
        return result;
    }

    public static void reportLogToServer(String msg, String reportUrl, String logTag, ConnectivityManager conMgr)
    {
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        // Without a connected network the message is dropped, and nothing is queued for later.
        if(networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable())
        {
            JSONObject jsonObjSend = new JSONObject();
            try
            {
                // The message goes out as a JSON object with a single text field.
                jsonObjSend.put("text", msg);
                Log.i(logTag, jsonObjSend.toString());

                JSONObject jsonObjResponse = HttpClient.post(reportUrl, jsonObjSend);

                // getString throws JSONException when the response lacks errorMessage, and the
                // catch below logs it. A JSON null value comes back as the text "null", which is
                // why that text is filtered out.
                String errorMessage = jsonObjResponse.getString("errorMessage").toString();

                if(!"null".equals(errorMessage))
                {
                    Log.i(logTag, errorMessage);
                }
            }
            catch(JSONException e)
            {
                Log.e(logTag, e.getMessage(), e);
            }
        }
    }
}
