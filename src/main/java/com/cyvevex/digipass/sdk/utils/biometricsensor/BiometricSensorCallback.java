/*
 * Receives the outcome of a fingerprint session; authenticate passes it on to the controller that
 * runs the session.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor;

@Deprecated
public interface BiometricSensorCallback {
    void onAuthenticationCancelled();

    void onAuthenticationError(int code, String message);

    void onAuthenticationFailed();

    void onAuthenticationHelp(int code, String message);

    void onAuthenticationSucceeded();
}
