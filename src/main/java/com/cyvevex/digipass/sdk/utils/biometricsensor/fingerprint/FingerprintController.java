package com.cyvevex.digipass.sdk.utils.biometricsensor.fingerprint;

import android.app.Activity;

import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorCallback;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorConfig;

/**
 * Operations FingerprintDialogFragment calls back into: dismissDialog from its cancel button,
 * onFallback, cancel on view teardown, and isAuthenticating on resume.
 */
@Deprecated
public interface FingerprintController
{
    /**
     * True from the start of an authentication until success, an error or cancel(). The dialog
     * closes itself on resume when this is false.
     */
    public boolean isAuthenticating();

    /****************************************************************************
     * Cancels the running authentication and dismisses the dialog
     ***************************************************************************/

    public void cancel();

    /****************************************************************************
     * Dismisses the dialog if it is shown
     ***************************************************************************/

    public void dismissDialog();

    /****************************************************************************
     * Call this method when the user wishes to perform a fallback authentication method
     ***************************************************************************/
    public void onFallback();

    /****************************************************************************
     * Starts a fingerprint authentication and reports its events to the given callback
     * Arguments:
     * - resultCallback - a `BiometricSensorCallback` object, receiving the authentication events
     * - activity - the `Activity` used to reach the fingerprint service and to show the dialog (must not be null)
     * - config - a `BiometricSensorConfig` used to create the dialog; if `null`, no dialog is shown
     ***************************************************************************/
    @SuppressWarnings("deprecation")
    public void authenticateWithDialog(BiometricSensorCallback resultCallback, Activity activity, BiometricSensorConfig config);

    /****************************************************************************
     * Same as the method above, but without showing a dialog
     ***************************************************************************/

    @SuppressWarnings("deprecation")
    public void authenticateWithoutDialog(BiometricSensorCallback resultCallback, Activity activity);
}
