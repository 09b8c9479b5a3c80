/*
 * Maps autostart log calls onto the drivekit Logger. Each Log overload builds the string
 * "Text:detail" and dispatches it on a one-letter type code. The five-argument String overload
 * funnels into the six-argument form, while the Exception overload appends the exception's message
 * instead. Any exception thrown by the drivekit Logger is caught and dropped.
 */
package com.bralatix.autostart.utils;

import android.content.Context;

public class Logger {
    /**
     * Type codes other than e, w, i and d log nothing. A null exception leaves a bare trailing
     * colon, as in "Start:".
     */
    public static synchronized void Log(String type,String tag,String Text,Context ctx,Exception e) {
        if(Text == null) {
            Text = "Unknown";
        }

        StringBuilder sb = new StringBuilder(Text);
        sb.append(":");
        if(e!=null)
            sb.append(e.getMessage());

        Text = sb.toString();
        try {
            if ("e".equalsIgnoreCase(type)) {
                com.bralatix.drivekit.Logger.e(tag, Text);
            } else if ("w".equalsIgnoreCase(type)) {
                com.bralatix.drivekit.Logger.i(tag, Text);
            } else if ("i".equalsIgnoreCase(type)) {
                com.bralatix.drivekit.Logger.i(tag, Text);
            } else if ("d".equalsIgnoreCase(type)) {
                com.bralatix.drivekit.Logger.d(tag, Text);
            }
        }
        catch(Exception ex)
        {
        }
    }
    public static synchronized void Log(String type,String tag,String Text,Context ctx,String message) {
        Log(type,tag,Text,ctx,message,false);
    }

    /**
     * A null message is appended as the text "null", giving for example "Sync:null".
     */
    public static synchronized void Log(String type,String tag,String Text,Context ctx,String message, boolean forceLog) {
        if(Text == null) {
            Text = "Unknown";
        }

        StringBuilder sb = new StringBuilder(Text);
        sb.append(":");
        sb.append(message);
        Text = sb.toString();
        try {
            if ("e".equalsIgnoreCase(type)) {
                com.bralatix.drivekit.Logger.e(tag, Text);
            } else if ("w".equalsIgnoreCase(type)) {
                com.bralatix.drivekit.Logger.i(tag, Text);
            } else if ("i".equalsIgnoreCase(type)) {
                com.bralatix.drivekit.Logger.i(tag, Text);
            } else if ("d".equalsIgnoreCase(type)) {
                com.bralatix.drivekit.Logger.d(tag, Text);
            }
        }
        catch(Exception ex)
        {
        }
    }
}
