package app.platform.security;

import android.content.Context;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKException;
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDKException;
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDKException;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricAuthenticator;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorCallback;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorConfig;
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStore;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.DialogManager;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Biometric prompt and biometric-protected storage; install() puts the single instance in the
 * DialogManager slot, so the constructor stays private.
 */
public class BiometricAuthManager extends DialogManager {

    /**
     * Turns each sensor callback into a (code, detail) pair, as the fingerprint authenticator
     * calls them: 0 from a recognised finger (onAuthenticationSucceeded), 1 from a final error
     * (onAuthenticationHelp), 2 from cancel, 3 from the fallback (onAuthenticationFailed); a
     * failed attempt (onAuthenticationError) posts nothing, so it never wakes the waiting caller.
     */
    private class BiometricCallback implements BiometricSensorCallback {

        @Override
        public void onAuthenticationSucceeded() {
            postResult(0, null);
        }

        @Override
        public void onAuthenticationCancelled() {
            postResult(2, null);
        }

        @Override
        public void onAuthenticationError(int number, String description) {
        }

        @Override
        public void onAuthenticationHelp(int number, String description) {
            // Only error -5212 passes its description on; every other error code comes back as
            // code 1 with a null detail.
            if (number == -5212) {
                postResult(1, description);
            } else {
                postResult(1, null);
            }
        }

        @Override
        public void onAuthenticationFailed() {
            postResult(3, null);
        }

    }

    private final Context context;
    private final BiometricCallback callback;

    private Map.Entry<Integer, String> result;
    private String cachedValue = null;
    private boolean resultReady;
    private Lock lock;
    private Condition condition;

    /**
     * Called on the sensor callback thread. Setting resultReady and signalling under the lock
     * wakes the thread blocked in showBiometricPrompt(); the pair is written before the lock is taken.
     */
    private void postResult(int type, String userInfo) {
        result = new AbstractMap.SimpleEntry<Integer, String>(type, userInfo);
        lock.lock();
        resultReady = true;
        condition.signal();
        lock.unlock();
    }

    /**
     * The binding key depends on the serial value: "device_serial" binds to the serial alone;
     * anything else, null included, binds to the Android ID alone.
     */
    private String buildBindingKey() throws DeviceBindingSDKException, ControllerException {

        String combinedKey = com.cyvevex.dp4mobile.common.utils.ResponseCalculator.computeResponse(
                "877324ACA617D0C30D2C2AF3AC3F0763",
                "947EB88A0CE7204334E572FE07E3C966C62A58E9595CB8075F82F85DA6F83C46");

        String serialNumber = AppContext.getConfiguration().getDeviceIdentificationMethod();

        com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingParams params =
                new com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingParams(combinedKey, this.context);

        if (serialNumber != null && serialNumber.equals("device_serial")) {
            params.setAndroidIdUsed(false);
            params.setSerialUsed(true);
        } else {
            params.setAndroidIdUsed(true);
            params.setSerialUsed(false);
        }

        return com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBinding.getFingerprint(params);
    }

    /**
     * Reads the key back with only the combined key and context, without the flags that
     * buildBindingKey sets.
     */
    private String readBindingKey() throws DeviceBindingSDKException, ControllerException {
        String combinedKey = com.cyvevex.dp4mobile.common.utils.ResponseCalculator.computeResponse(
                "877324ACA617D0C30D2C2AF3AC3F0763",
                "947EB88A0CE7204334E572FE07E3C966C62A58E9595CB8075F82F85DA6F83C46");

        return com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBinding.getFingerprint(combinedKey, this.context);
    }

    public static void install(Context context) {
        DialogManager.instance = new BiometricAuthManager(context);
    }

    /**
     * Returns null when storage "dfmf" can't be opened. If opening with the current key fails and
     * migration is enabled, the storage is reopened with readBindingKey() and saved again under the current
     * key. If it is not, or the fallback fails, the storage is deleted, so its stored values
     * are gone.
     */
    private SecureStore openSecureStorage() {
        try {
            return SecureStore.open(
                    "dfmf",
                    buildBindingKey(),
                    320,
                    context);
        } catch (SecureStorageSDKException e) {
            try {
                if (AppContext.getConfiguration().isDeviceIdentificationMigrationEnabled()) {
                    String legacyKey = readBindingKey();
                    SecureStore storage = SecureStore.open(
                            "dfmf",
                            legacyKey,
                            320,
                            context);

                    // Migrate the key
                    saveBindingKey(storage);
                    return storage;
                } else {
                    SecureStore.delete("dfmf", context);
                }
            } catch (SecureStorageSDKException | DeviceBindingSDKException | ControllerException e2) {
                try {
                    SecureStore.delete("dfmf", context);
                } catch (SecureStorageSDKException e1) {
                }
            }
        } catch (DeviceBindingSDKException | ControllerException e) {
        }
        return null;
    }

    /**
     * Writes the storage back under a freshly built key; any failure is ignored and the caller
     * isn't told.
     */
    private void saveBindingKey(SecureStore secureStorage) {
        try {
            secureStorage.save(
                    buildBindingKey(),
                    320,
                    context);
        } catch (SecureStorageSDKException e) {
        } catch (DeviceBindingSDKException | ControllerException e) {
        }
    }

    private BiometricAuthManager(Context context) {
        this.context = context;
        callback = new BiometricCallback();
    }

    /**
     * Shows the prompt and blocks the calling thread until a callback posts a result. Returns (1,
     * null) at once when isSensorAvailable() reports biometrics unavailable; must not be called on a thread the
     * callbacks need.
     */
    @Override
    public Map.Entry<Integer, String> showBiometricPrompt(String title, int mode, String description, String subtitle, String negativeText, boolean fallbackAuthentication) {
        // Default result, returned as it is when the sensor is unavailable or the prompt can't start.
        result = new AbstractMap.SimpleEntry<>(1, null);
        if (!isSensorAvailable()) {
            return result;
        }

        resultReady = false;

        // A new lock and condition are made on each call, so two overlapping calls would wait on
        // different conditions.
        this.lock = new ReentrantLock();
        this.condition = lock.newCondition();


        try {
            BiometricSensorConfig.Builder configBuilder =
                    new BiometricSensorConfig.Builder(this.context)
                            .setTitle(title)
                            .setDescription(description)
                            .setSubtitle(subtitle)
                            .setConfirmationRequired(fallbackAuthentication);

            // The negative button text is set only when fallback is on.
            if(fallbackAuthentication) {
                configBuilder.setNegativeText(negativeText);
            }

            BiometricAuthenticator.authenticate(callback,
                    DPMobileApplication.getCurrentActivity(),
                    configBuilder.build());
        } catch (BiometricSensorSDKException e) {
            // No callback will fire: the failure is returned rather than awaited
            return result;
        }

        // Block until the callback has posted a result
        try {
            this.lock.lock();
            // The loop guards against spurious wakeups; an interrupt ends the wait and returns
            // whatever result holds.
            while (!resultReady) {
                this.condition.await();
            }
        } catch (InterruptedException e) {
        } finally{
            this.lock.unlock();
        }

        return result;
    }

    /**
     * Deletes a key, first saving its current value in cachedValue.
     */
    @Override
    public void deleteCredential(String key) {
        SecureStore secureStorage = openSecureStorage();
        if (secureStorage == null) {
            return;
        }

        try {
            cachedValue = loadCredential(key);
            secureStorage.remove(key);
            saveBindingKey(secureStorage);
        } catch (SecureStorageSDKException e) {
        }
        // The deleted value is no answer for any key, the deleted one included
        cachedValue = null;
    }

    @Override
    public boolean isEnabled() {
        try {
            return BiometricAuthenticator.isSensorSupported(context);
        } catch (BiometricSensorSDKException e) {
            return false;
        }
    }

    @Override
    public boolean isSensorAvailable() {
        try {
            return BiometricAuthenticator.isSensorAvailable(context);
        } catch (BiometricSensorSDKException e) {
            return false;
        }
    }

    @Override
    public boolean isSecondModeAvailable() {
        return false;
    }

    @Override
    public boolean isFirstModeAvailable() {
        return isSensorAvailable();
    }

    /**
     * Returns null when storage can't open or reading fails; cachedValue, while deleteCredential() holds one,
     * takes precedence over storage.
     */
    @Override
    public String loadCredential(String key) {
        SecureStore secureStorage = openSecureStorage();
        if (secureStorage == null) {
            return null;
        }

        String value = null;
        try {
            if (cachedValue == null) {
                value = secureStorage.getString(key);
            } else {
                value = this.cachedValue;
            }
        } catch (SecureStorageSDKException e) {
        }

        return value;
    }

    /**
     * Stores the secret (first argument) under the label (second), then saves the storage with
     * the current binding key.
     */
    @Override
    public void saveCredential(String key, String value) {
        SecureStore secureStorage = openSecureStorage();
        if (secureStorage == null) {
            return;
        }

        try {
            secureStorage.putString(value, key);
            saveBindingKey(secureStorage);
        } catch (SecureStorageSDKException e) {
        }
    }

}
