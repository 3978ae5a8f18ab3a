package com.cyvevex.digipass.sdk.models;

/**
 * Exceptions thrown by the SDK
 */
public final class SdkException extends Exception {

    /**
     * Creates the exception
     * @param errorCode The error kind being returned
     */
    public SdkException(int errorCode) {

        // Only the code is stored; the message and cause stay null, so callers must read
        // getErrorCode.
        this.errorCode = errorCode;
    }

    /**
     * The error kind being returned
     */
    private int errorCode;

    /**
     * Retrieves the error kind being returned
     * @return the error code
     */
    public final int getErrorCode() {
        return errorCode;
    }
}
