/*
 * Error recorded for a failed activation; its codes 201 to 204 sit beside GeneralError's
 * no-connection code 100.
 */
package com.bralatix.sdk;

public class ActivationError extends GeneralError {
    public static final int ERROR_DUPLICATE_EMAIL = 201;
    public static final int ERROR_SILENCED = 202;
    public static final int ERROR_IO = 203;
    public static final int ERROR_OTHER = 204;

    public ActivationError(int _userMessageCode) {
        super(_userMessageCode);
    }
}
