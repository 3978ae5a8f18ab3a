/*
 * Runs one fingerprint authentication at a time through the platform FingerprintManager and turns
 * its callbacks into BiometricSensorCallback events, optionally mirroring status in a
 * FingerprintDialogFragment. The single shared instance holds all session state: callback,
 * activity, config, dialog, cancellation signal and two flags. authenticateWithDialog resets that
 * state, starts the sensor and then shows the dialog. Sensor errors and success end the session
 * and reset the state, while non-matching fingers and help messages leave it running. The dialog
 * calls back into cancel, dismissDialog and onFallback, and two static checks report hardware and
 * enrolment status.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor.fingerprint;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorCallback;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorConfig;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKException;

@Deprecated
@TargetApi(23)
public final class FingerprintAuthenticator extends FingerprintManager.AuthenticationCallback implements FingerprintController
{

    /**
     * Created lazily by getInstance; since the constructor is private, every caller shares this
     * object and therefore the same session fields.
     */
    private static FingerprintAuthenticator instance = null;
    private FingerprintDialogFragment dialog;
    private BiometricSensorCallback resultCallback;
    /**
     * Set only by cancel(), so onAuthenticationError can tell a cancellation asked for through
     * this class from one the system raised on its own.
     */
    private boolean cancelRequested = false;
    private boolean authenticating = false;
    private Activity activity;
    private CancellationSignal cancellationSignal;
    /**
     * Set by onFallback so the CANCELED error that follows the dialog teardown does not also
     * report a cancellation.
     */
    private boolean fallbackRequested = false;
    private BiometricSensorConfig config;

    /**
     * Built once at class load by decodeString and used as the failure text whenever a session
     * runs without a config.
     */
    private static final String defaultFailureMessage = decodeString();

    private FingerprintAuthenticator()
    {
    }

    @Deprecated
    public static FingerprintAuthenticator getInstance()
    {
        if (instance == null)
        {
            instance = new FingerprintAuthenticator();
        }
        return instance;
    }

    /**
     * Ends a session: cancels the sensor through cancelSignal and clears every flag and reference,
     * so the next session starts from a blank state and stale callbacks find resultCallback null.
     */
    private void reset()
    {
        authenticating = false;
        cancelSignal();
        cancelRequested = false;
        fallbackRequested = false;
        dialog = null;
        config = null;
        resultCallback = null;
        activity = null;
    }

    /**
     * Unlike cancel(), this leaves cancelRequested false, so any CANCELED error it triggers that
     * still finds a callback is reported as help code -5211 rather than as a cancellation.
     */
    private void cancelSignal()
    {
        if (cancellationSignal != null)
        {
            if (!cancellationSignal.isCanceled())
            {
                cancellationSignal.cancel();
            }
            cancellationSignal = null;
        }
    }

    /**
     * Marks the cancel as requested before cancelling the signal, so the CANCELED error the
     * framework then delivers becomes onAuthenticationCancelled; the flag stays set until that
     * error handler calls reset.
     */
    @Override
    public void cancel()
    {
        if (cancellationSignal != null)
        {
            cancelRequested = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }

        dismissDialog();
        authenticating = false;
    }

    @Override
    public void dismissDialog()
    {
        // When a dialog exists, activity must be non-null; nothing is dismissed once the activity
        // is destroyed.
        if (dialog != null && !activity.isDestroyed())
        {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public boolean isAuthenticating()
    {
        return authenticating;
    }

    /**
     * Reports the fallback as onAuthenticationFailed; dismissing the dialog leads to its
     * onDestroyView calling cancel, and the flag set here then suppresses the cancellation event.
     */
    @Override
    public void onFallback()
    {
        this.fallbackRequested = true;
        dismissDialog();
        resultCallback.onAuthenticationFailed();
    }

    @Override
    @SuppressLint("NewApi")
    public void authenticateWithDialog(BiometricSensorCallback resultCallback, Activity activity, BiometricSensorConfig config)
    {
        // Resetting first cancels any sensor request still running from an earlier session before
        // the new callback and activity are stored.
        this.reset();
        this.activity = activity;
        this.resultCallback = resultCallback;
        // A null config means no dialog, which is how authenticateWithoutDialog works; config then
        // also stays null, so failures use the default message.
        if (config != null)
        {
            this.dialog = new FingerprintDialogFragment(this, config);
            this.config = config;
        }
        authenticating = true;
        // A fresh signal per session, because a CancellationSignal stays cancelled once cancel has
        // been called.
        cancellationSignal = new CancellationSignal();
        ((FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE)).authenticate(null, cancellationSignal, 0, this, null);
        // The dialog is shown only after the sensor request has been started.
        if (dialog != null)
        {
            dialog.show(activity.getFragmentManager(), "fingerprintFragment");
        }
    }

    @Override
    public void authenticateWithoutDialog(BiometricSensorCallback resultCallback, Activity activity)
    {
        this.authenticateWithDialog(resultCallback, activity, null);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString)
    {
        // Errors are terminal: the dialog goes away and the session is reset at the end, even if
        // no callback is left.
        this.dismissDialog();
        this.authenticating = false;
        if (resultCallback == null)
        {
            return;
        }

        switch (errorCode)
        {
            // Example: cancel() sets cancelRequested, then this CANCELED error calls
            // onAuthenticationCancelled, unless onFallback ran first; a CANCELED error without
            // cancel() becomes help code -5211.
            case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
                if (cancelRequested)
                {
                    if (!this.fallbackRequested)
                    {
                        resultCallback.onAuthenticationCancelled();
                    }
                }
                else
                {
                    resultCallback.onAuthenticationHelp(-5211, errString.toString());
                }
                break;
            case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
                resultCallback.onAuthenticationHelp(-5211, errString.toString());
                break;
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                resultCallback.onAuthenticationHelp(-5212, errString.toString());
                break;
            case FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED:
                resultCallback.onAuthenticationCancelled();
                break;
            case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
                resultCallback.onAuthenticationHelp(-5215, errString.toString());
                break;
            case FingerprintManager.FINGERPRINT_ERROR_NO_SPACE:
            case FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS:
            // Full storage, unprocessable input and any unlisted code share the generic help code
            // -5211.
            default:
                resultCallback.onAuthenticationHelp(-5211, errString.toString());
                break;
        }
        reset();
    }

    /**
     * Called when a finger does not match; the sensor keeps listening, so the session is neither
     * ended nor reset here.
     */
    @Override
    public void onAuthenticationFailed()
    {
        String errorString;
        if (config == null)
        {
            errorString = defaultFailureMessage;
        }
        else
        {
            errorString = config.getFailureMessage();
        }
        if (this.dialog != null)
        {
            this.dialog.showStatusMessage(errorString);
        }
        // Sent as an error event with code -5214 while authentication keeps running, so the caller
        // may receive several of these in one session.
        resultCallback.onAuthenticationError(-5214, errorString);
    }

    /**
     * Also non-terminal: the platform hint is shown in the dialog and passed on as error code
     * -5213.
     */
    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString)
    {
        if (this.dialog != null)
        {
            this.dialog.showStatusMessage(helpString.toString());
        }
        resultCallback.onAuthenticationError(-5213, helpString.toString());
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
    {
        // The authenticating flag is cleared before the callback runs, so code inside
        // onAuthenticationSucceeded already sees no session running.
        this.dismissDialog();
        this.authenticating = false;
        resultCallback.onAuthenticationSucceeded();
        reset();
    }

    /****************************************************************************
     * Only looks in the hardware for enrolled Fingerprints
     * 
     * @throws BiometricSensorSDKException
     * @return true if the device has at least one fingerprint enrolled, false otherwise
     ***************************************************************************/
    @Deprecated
    @SuppressLint("NewApi")
    public static boolean hasEnrolledFingerprints(Context context) throws BiometricSensorSDKException
    {
        try
        {
            // The permission check inside isHardwareAvailable can throw; that exception passes
            // through unchanged.
            if (isHardwareAvailable(context))
            {
                FingerprintManager manager = (FingerprintManager) context
                        .getSystemService(Context.FINGERPRINT_SERVICE);
                if (manager == null)
                {
                    return false; // no fingerprint service available
                }
                return manager.hasEnrolledFingerprints();
            }
            else
            {
                return false;
            }

        }
        catch (BiometricSensorSDKException exception)
        {
            // Rethrown as is so the -5208 permission code is not wrapped into the generic -5200.
            throw exception;
        }
        catch (Exception exception)
        {
            throw new BiometricSensorSDKException(-5200,
                    exception);
        }

    }

    /****************************************************************************
     * Only looks in hardware for compatibility
     * 
     * The application must be allowed to access the fingerprint sensor to get a valid result (declared in the
     * AndroidManifest.xml by adding android.permission.USE_FINGERPRINT)
     * 
     * @throws BiometricSensorSDKException
     * @return true if the device has the hardware required to perform fingerprint authentication, false otherwise
     ***************************************************************************/

    @Deprecated
    @SuppressLint("NewApi")
    public static boolean isHardwareAvailable(Context context) throws BiometricSensorSDKException
    {
        // A result other than 0 (PERMISSION_GRANTED) means USE_FINGERPRINT was not granted,
        // reported as -5208 before the service is touched.
        if (context.getApplicationContext().checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != 0)
        {
            throw new BiometricSensorSDKException(
                    -5208);
        }

        try
        {
            FingerprintManager manager = ((FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE));
            if (manager == null)
            {
                return false; // no fingerprint service available
            }
            return manager.isHardwareDetected();
        }
        catch (Exception exception)
        {
            throw new BiometricSensorSDKException(-5200,
                    exception);
        }
    }

    /**
     * Produces the default failure text by applying fixed arithmetic to each table entry, one
     * character per entry.
     */
    private static String decodeString()
    {
        StringBuilder builder = new StringBuilder();
        int[] chars = {222, 82, 85, 73, 66, 75, 85, 70, 68, 62, 85, 70, 80, 75, 1, 67, 62, 70, 77, 66, 69, 11};

        for (int i = 0; i < chars.length; i++)
        {
            builder.append((char) (((((chars[i] - 154) ^ 162) - 165) & 255)));
        }
        return builder.toString();
    }

}
