/*
 * Carries a numeric error code together with an optional cause; the one-argument constructor
 * passes a null cause.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor;

public class BiometricSensorSDKException extends Exception {
    private int errorCode;

    public BiometricSensorSDKException(int errorCode) {
        this(errorCode, null);
    }

    public BiometricSensorSDKException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }
}
