/*
 * Recording failure whose codes 301 and 302 report a trip too short or GPS disabled.
 */
package com.bralatix.sdk;

public class RecordingError extends GeneralError {
    public static final int ERROR_TRIP_TOO_SHORT = 301;
    public static final int ERROR_GPS_DISABLED = 302;

    public RecordingError(int userMessageCode) {
        super(userMessageCode);
    }
}
