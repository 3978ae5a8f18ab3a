package com.cyvevex.zaltenor.client.exceptions;

/**
 * Exception thrown by the SDK; the error code is one of the SDK's return codes.
 */
public class ZALTENORException extends Exception {

    private final int errorCode;

    public ZALTENORException(int errorCode) {
        this(errorCode, null);
    }

    public ZALTENORException(int errorCode, Throwable cause) {
        // The message carries just the code, so code 12 reads "ErrorCode=12"; a null cause means
        // none.
        super("ErrorCode=" + errorCode, cause);
        this.errorCode = errorCode;
    }

    /**
     * Retrieves the error code
     * @return the error code
     */
    public int getErrorCode() {
        return errorCode;
    }
}
