package com.cyvevex.message.exception;

/**
 * Exception thrown by the SDK; the error code is one of the SDK's return codes.
 */
public class SecureMessagingSDKException extends Exception {

    private final int errorCode;

    public SecureMessagingSDKException(int errorCode) {
        this(errorCode, null);
    }

    public SecureMessagingSDKException(int errorCode, Throwable cause) {
        // The message holds only the code, so code 7 reads "ErrorCode=7"; the cause may be null.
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
