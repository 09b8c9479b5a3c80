package com.bralatix.telematics.core;

/**
 * Standard Base64 with padding, on one line (the result goes into an Authorization header).
 */
public class Base64
{
    public static String encodeToString( byte[] input, int flags )
    {
        return android.util.Base64.encodeToString( input, flags | android.util.Base64.NO_WRAP );
    }
}
