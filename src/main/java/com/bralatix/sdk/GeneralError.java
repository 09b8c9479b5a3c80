/*
 * RuntimeException carrying an integer user-message code, with 0 meaning no error; the activation
 * and recording subclasses add codes in the 200s and 300s.
 */
package com.bralatix.sdk;

public class GeneralError extends RuntimeException {
    public static final int NO_ERROR = 0;
    public static final int ERROR_NO_CONNECTION = 100;

    int mUserMessageCode = NO_ERROR;

    public GeneralError(int userMessageCode) {
        mUserMessageCode = userMessageCode;
    }

    /**
     * Returns the error code
     * 
     * @return the error code
     */
    public int getErrorCode() {
        return mUserMessageCode;
    }
}
