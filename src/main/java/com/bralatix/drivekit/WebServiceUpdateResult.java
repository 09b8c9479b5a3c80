package com.bralatix.drivekit;

/**
 * Result of an update web service call
 */
public enum WebServiceUpdateResult {

    /**
     * Success
     */
    SUCCEEDED,

    /**
     * We have been silenced
     */
    FAILED_SILENCED,

    /**
     * Could not connect to the update server (connectivity issues)
     */
    FAILED_NO_CONNECTION,

    /**
     * An I/O error triggered the failure
     */
    FAILED_IO_ERROR,

    /**
     * Server failure
     */
    FAILED_OTHER,
}
