package com.cyvevex.digipass.sdk.utils.qrcodescanner;

/**
 * The error code identifies the scanner failure; the cause is optional.
 */
public class QRCodeScannerSDKException extends Exception {
    private final int errorCode;

    /**
     * Constructor for non-chained exception.
     *
     * @param errorCode the error code associated to the soon-to-be-thrown
     *                  exception
     */
    public QRCodeScannerSDKException(int errorCode)
    {
        this(errorCode, null);
    }

    /**
     * Constructor for chained exception.
     *
     * @param errorCode the error code associated to the soon-to-be-thrown
     *                  exception
     * @param chainedThrowable the Throwable to be rethrown as new
     */
    public QRCodeScannerSDKException(int errorCode, Throwable chainedThrowable)
    {
        // A null cause is allowed.
        super(chainedThrowable);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
