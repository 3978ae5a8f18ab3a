package com.cyvevex.digipass.sdk.utils.notification.client.exceptions;

/**
 * Wrapper class for all kind of exception thrown by the Notification SDK.
 */
public class NotificationSDKClientException extends Exception {
    /**
     * Callers branch on the numeric code; the optional cause is kept only for diagnostics.
     */
    private final int errorCode;

    /**
     * Constructor for non-chained exception.
     *
     * @param errorCode the error code associated to the soon-to-be-thrown
     *                  exception
     */
    public NotificationSDKClientException(int errorCode) {
        this(errorCode, null);
    }

    /**
     * Constructor for chained exception.
     *
     * @param errorCode the error code associated to the soon-to-be-thrown
     *                  exception
     * @param chainedThrowable the Throwable to be rethrown as new
     */
    public NotificationSDKClientException(int errorCode, Throwable chainedThrowable) {
        // Passing a null cause is allowed; getCause then returns null.
        super(chainedThrowable);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
