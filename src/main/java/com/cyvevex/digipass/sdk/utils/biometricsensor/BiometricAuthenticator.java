/*
 * Guards fingerprint authentication with a chain of checks, then starts a session on the
 * FingerprintAuthenticator instance. authenticate runs validateArguments, rejects a null config,
 * and calls startSession, which stores the controller in the shared activeSession field.
 * validateArguments and cancel read that field to refuse a second session while one is running and
 * to stop the running one. Other exceptions are wrapped as BiometricSensorSDKException with code
 * -5200.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import com.cyvevex.digipass.sdk.utils.biometricsensor.fingerprint.FingerprintAuthenticator;
import com.cyvevex.digipass.sdk.utils.biometricsensor.fingerprint.FingerprintController;

public final class BiometricAuthenticator {
    /**
     * Set by startSession and never cleared here, so it keeps the last controller after its
     * session ends; that is why the checks ask isAuthenticating rather than only testing for null.
     */
    @Deprecated
    private static FingerprintController activeSession;

    /**
     * The checks run in a fixed order and the first failure wins: a null activity gives -5205 even
     * when the callback is also null. Then come -5206 for a null callback, -5208 on API 23+ when
     * the permission check does not return 0 (granted), -5207 when no usable sensor is present,
     * and -5209 while a session is still authenticating.
     */
    @Deprecated
    private static void validateArguments(BiometricSensorCallback biometricSensorCallback, Activity activity) throws BiometricSensorSDKException {
        if (activity == null) {
            throw new BiometricSensorSDKException(-5205);
        }
        if (biometricSensorCallback == null) {
            throw new BiometricSensorSDKException(-5206);
        }
        if (Build.VERSION.SDK_INT >= 23 && activity.getApplicationContext().checkSelfPermission("android.permission.USE_FINGERPRINT") != 0) {
            throw new BiometricSensorSDKException(-5208);
        }
        if (!isSensorAvailable(activity.getApplicationContext())) {
            throw new BiometricSensorSDKException(-5207);
        }
        FingerprintController fingerprintController = activeSession;
        if (fingerprintController != null && fingerprintController.isAuthenticating()) {
            throw new BiometricSensorSDKException(-5209);
        }
    }

    /**
     * Stores the controller before starting it so that cancel and validateArguments see this
     * session; a null config selects the path without a dialog.
     */
    @Deprecated
    private static void startSession(FingerprintController fingerprintController, BiometricSensorCallback biometricSensorCallback, Activity activity, BiometricSensorConfig biometricSensorConfig) {
        activeSession = fingerprintController;
        if (biometricSensorConfig == null) {
            fingerprintController.authenticateWithoutDialog(biometricSensorCallback, activity);
        } else {
            fingerprintController.authenticateWithDialog(biometricSensorCallback, activity, biometricSensorConfig);
        }
    }

    /**
     * Below API 23 it returns false without touching FingerprintAuthenticator; SDK exceptions pass
     * through unchanged and any other exception is wrapped as -5200.
     */
    @Deprecated
    public static boolean isSensorSupported(Context context) throws BiometricSensorSDKException {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                return FingerprintAuthenticator.isHardwareAvailable(context);
            }
            return false;
        } catch (BiometricSensorSDKException e) {
            throw e;
        } catch (Exception e) {
            throw new BiometricSensorSDKException(-5200, e);
        }
    }

    /**
     * The && short-circuits, so enrolled fingerprints are checked only after hardware support is
     * confirmed.
     */
    @Deprecated
    public static boolean isSensorAvailable(Context context) throws BiometricSensorSDKException {
        try {
            return isSensorSupported(context) && FingerprintAuthenticator.hasEnrolledFingerprints(context);
        } catch (BiometricSensorSDKException e) {
            throw e;
        } catch (Exception e) {
            throw new BiometricSensorSDKException(-5200, e);
        }
    }

    /**
     * Does nothing when no session was ever started or the last one is no longer authenticating.
     */
    @Deprecated
    public static void cancel() {
        FingerprintController fingerprintController = activeSession;
        if (fingerprintController == null || !fingerprintController.isAuthenticating()) {
            return;
        }
        activeSession.cancel();
    }

    /**
     * A null config is rejected with -5204 only after validateArguments passes, so an earlier
     * check's code takes precedence.
     */
    @Deprecated
    public static void authenticate(BiometricSensorCallback biometricSensorCallback, Activity activity, BiometricSensorConfig biometricSensorConfig) throws BiometricSensorSDKException {
        try {
            validateArguments(biometricSensorCallback, activity);
            if (biometricSensorConfig == null) {
                throw new BiometricSensorSDKException(-5204);
            }
            startSession(FingerprintAuthenticator.getInstance(), biometricSensorCallback, activity, biometricSensorConfig);
        } catch (BiometricSensorSDKException e) {
            throw e;
        } catch (Exception e) {
            throw new BiometricSensorSDKException(-5200, e);
        }
    }
}
