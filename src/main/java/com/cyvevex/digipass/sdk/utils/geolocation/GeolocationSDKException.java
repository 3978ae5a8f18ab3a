/*
 * Checked exception that carries a numeric error code. Its message is built only from that code,
 * and the code-only constructor attaches a fresh Throwable as cause, so getCause is not null for
 * it.
 */
package com.cyvevex.digipass.sdk.utils.geolocation;

public class GeolocationSDKException extends Exception {

    private int errorCode;

    protected GeolocationSDKException(int errorCode) {
        this(errorCode, new Throwable());
    }

    protected GeolocationSDKException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    /**
     * Retrieves the error code
     * @return the error code
     */
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public Throwable getCause() {
        return super.getCause();
    }

    @Override
    public String getMessage() {
        return "ErrorCode=" + errorCode;
    }

}
