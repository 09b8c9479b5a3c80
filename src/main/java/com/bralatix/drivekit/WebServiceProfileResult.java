package com.bralatix.drivekit;

/**
 * Result of the profile web service call
 */
public enum WebServiceProfileResult {
    /**
     * Success
     */
    SUCCEEDED,

    /**
     * Not authorised
     */
    FAILED_NOT_AUTHORISED,

    /**
     * A client protocol exception triggered the failure
     */
    FAILED_CLIENT_PROTOCOL_EXCEPTION,

    /**
     * An I/O error triggered the failure
     */
    FAILED_IO_EXCEPTION,

    /**
     * Server failure
     */
    FAILED_OTHER,
}
