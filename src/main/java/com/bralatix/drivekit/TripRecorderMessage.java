package com.bralatix.drivekit;

import android.content.Intent;

/**
 * Messages informing the user of significant events during trip recording,
 * such as acknowledging that recording has stopped.
 */
public enum TripRecorderMessage {
    NONE,
    STOPPED_SILENCED,
    STOPPED_NOT_MOVING,
    STOPPED_GPS_SERVICE_DISABLED,
    STOPPED_GPS_OUT_OF_SERVICE,
    TRIP_DELETED_AS_TOO_SHORT,
    STOPPED_SUSPENDED,
    ;

    public static final String INTENT_EXTRA_NAME_BROADCAST_MESSAGE_ORDINAL = "messageOrdinal";

    /**
     * Create from a given Intent.
     */
    public static TripRecorderMessage newFrom(Intent intent) {
        // Messages are stored by ordinal, so new constants may only be appended. A missing extra
        // reads as NONE.
        return TripRecorderMessage.values()[intent.getIntExtra(INTENT_EXTRA_NAME_BROADCAST_MESSAGE_ORDINAL, NONE.ordinal())];
    }

    public void saveTo(Intent intent) {
        intent.putExtra(INTENT_EXTRA_NAME_BROADCAST_MESSAGE_ORDINAL, ordinal());
    }
}
