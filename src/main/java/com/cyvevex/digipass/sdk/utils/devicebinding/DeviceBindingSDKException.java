package com.cyvevex.digipass.sdk.utils.devicebinding;

/**
 * Exception thrown by the SDK; the error code is one of the SDK's return codes.
 */
public class DeviceBindingSDKException extends Exception {

    private final int errorCode;

    public DeviceBindingSDKException(int errorCode) {
        // No cause. The message reads, for example, "ErrorCode=-4401".
        this(errorCode, null);
    }

    public DeviceBindingSDKException(int errorCode, Throwable cause) {
        // The message carries the code, so a log shows it even without getErrorCode.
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
