package com.bralatix.drivekit;

/**
 * Result of the requestActivationSucceeded web service call
 */
public enum WebServiceActivationResult {
    /**
     * Success
     */
    SUCCEEDED,

    /**
     * We have been silenced
     */
    FAILED_SILENCED,

    /**
     * The email address is already in use
     */
    FAILED_DUPLICATE_EMAIL,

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
