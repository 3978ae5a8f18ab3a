package app.platform.security;

import android.content.Context;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKException;
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDKException;
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDKException;
import com.cyvevex.digipass.sdk.utils.securestorage.a_2;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Biometric prompt and biometric-protected storage; install() puts the single instance in the
 * a_2.a slot, so the constructor stays private.
 */
public class BiometricAuthManager extends com.cyvevex.dp4mobile.common.managers.a_2 {

    /**
     * Turns each sensor callback into a (code, detail) pair: 0 from e(), 1 from d(), 2 from b(), 3
     * from a(); c() posts nothing, so it never wakes the waiting caller.
     */
    private class BiometricCallback implements com.cyvevex.digipass.sdk.utils.biometricsensor.c_2 {

        @Override
        public void a() {
            postResult(3, null);
        }

        @Override
        public void b() {
            postResult(2, null);
        }

        @Override
        public void c(int number, String description) {
        }

        @Override
        public void d(int number, String description) {
            // Only error -5212 passes its description on; every other error code comes back as
            // code 1 with a null detail.
            if (number == -5212) {
                postResult(1, description);
            } else {
                postResult(1, null);
            }
        }

        @Override
        public void e() {
            postResult(0, null);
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
     * wakes the thread blocked in a(); the pair is written before the lock is taken.
     */
    private void postResult(int type, String userInfo) {
        result = new AbstractMap.SimpleEntry<Integer, String>(type, userInfo);
        lock.lock();
        resultReady = true;
        condition.signal();
        lock.unlock();
    }

    /**
     * The binding key depends on the serial value: "device_serial" sets e(false), f(true);
     * anything else, null included, sets e(true), f(false).
     */
    private String buildBindingKey() throws DeviceBindingSDKException, ControllerException {

        String combinedKey = com.cyvevex.dp4mobile.common.utils.ResponseCalculator.computeResponse(
                "877324ACA617D0C30D2C2AF3AC3F0763",
                "947EB88A0CE7204334E572FE07E3C966C62A58E9595CB8075F82F85DA6F83C46");

        String serialNumber = com.cyvevex.dp4mobile.common.managers.b_2.d().e().x();

        com.cyvevex.digipass.sdk.utils.devicebinding.b_2 params =
                new com.cyvevex.digipass.sdk.utils.devicebinding.b_2(combinedKey, this.context);

        if (serialNumber != null && serialNumber.equals("device_serial")) {
            params.e(false);
            params.f(true);
        } else {
            params.e(true);
            params.f(false);
        }

        return com.cyvevex.digipass.sdk.utils.devicebinding.a_2.e(params);
    }

    /**
     * Reads the key back with only the combined key and context, without the flags that
     * buildBindingKey sets.
     */
    private String readBindingKey() throws DeviceBindingSDKException, ControllerException {
        String combinedKey = com.cyvevex.dp4mobile.common.utils.ResponseCalculator.computeResponse(
                "877324ACA617D0C30D2C2AF3AC3F0763",
                "947EB88A0CE7204334E572FE07E3C966C62A58E9595CB8075F82F85DA6F83C46");

        String key = com.cyvevex.digipass.sdk.utils.devicebinding.a_2.d(combinedKey, this.context);

        return key;
    }

    public static void install(Context context) {
        BiometricAuthManager manager = new BiometricAuthManager(context);
        com.cyvevex.dp4mobile.common.managers.a_2.a = manager;
    }

    /**
     * Returns null when storage "dfmf" can't be opened. If opening with the current key fails and
     * y() is true, the storage is reopened with readBindingKey() and saved again under the current
     * key. If y() is false, or the fallback fails, the storage is deleted, so its stored values
     * are gone.
     */
    private a_2 openSecureStorage() {
        try {
            return a_2.d(
                    "dfmf",
                    buildBindingKey(),
                    320,
                    context);
        } catch (SecureStorageSDKException e) {
            try {
                if (com.cyvevex.dp4mobile.common.managers.b_2.d().e().y()) {
                    String legacyKey = readBindingKey();
                    a_2 storage = a_2.d(
                            "dfmf",
                            legacyKey,
                            320,
                            context);

                    // Migrate the key
                    saveBindingKey(storage);
                    return storage;
                } else {
                    a_2.a("dfmf", context);
                }
            } catch (SecureStorageSDKException | DeviceBindingSDKException | ControllerException e2) {
                try {
                    a_2.a("dfmf", context);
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
    private void saveBindingKey(a_2 secureStorage) {
        try {
            secureStorage.h(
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
     * null) at once when e() reports biometrics unavailable; must not be called on a thread the
     * callbacks need.
     */
    @Override
    public Map.Entry<Integer, String> a(String cancelTitle, int sensorID, String description, String subtitle, String negativeText, boolean fallbackAuthentication) {
        // Default result is kept if the prompt can't start, but then no callback fires and the
        // wait below can block forever.
        result = new AbstractMap.SimpleEntry<>(1, null);
        if (!e()) {
            return result;
        }

        resultReady = false;

        // A new lock and condition are made on each call, so two overlapping calls would wait on
        // different conditions.
        this.lock = new ReentrantLock();
        this.condition = lock.newCondition();


        try {
            com.cyvevex.digipass.sdk.utils.biometricsensor.b_2.a_2 configBuilder =
                    new com.cyvevex.digipass.sdk.utils.biometricsensor.b_2.a_2(this.context)
                            .o(cancelTitle)
                            .m(description)
                            .n(subtitle)
                            .q(fallbackAuthentication);

            // The negative button text is set only when fallback is on.
            if(fallbackAuthentication) {
                configBuilder.p(negativeText);
            }

            com.cyvevex.digipass.sdk.utils.biometricsensor.a_2.f(callback,
                    DPMobileApplication.a(),
                    configBuilder.e());
        } catch (BiometricSensorSDKException e) {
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
    public void b(String key) {
        a_2 secureStorage = openSecureStorage();
        if (secureStorage == null) {
            return;
        }

        try {
            // After this, h() returns this cached value for every key, not only this one.
            cachedValue = h(key);
            secureStorage.g(key);
            saveBindingKey(secureStorage);
        } catch (SecureStorageSDKException e) {
        }
    }

    @Override
    public boolean d() {
        try {
            return com.cyvevex.digipass.sdk.utils.biometricsensor.a_2.c(context);
        } catch (BiometricSensorSDKException e) {
            return false;
        }
    }

    @Override
    public boolean e() {
        try {
            return com.cyvevex.digipass.sdk.utils.biometricsensor.a_2.d(context);
        } catch (BiometricSensorSDKException e) {
            return false;
        }
    }

    @Override
    public boolean f() {
        return false;
    }

    @Override
    public boolean g() {
        return e();
    }

    /**
     * Returns null when storage can't open or reading fails; once b() has run, cachedValue takes
     * precedence over storage for any key.
     */
    @Override
    public String h(String key) {
        a_2 secureStorage = openSecureStorage();
        if (secureStorage == null) {
            return null;
        }

        String value = null;
        try {
            if (cachedValue == null) {
                value = secureStorage.c(key);
            } else {
                value = this.cachedValue;
            }
        } catch (SecureStorageSDKException e) {
        }

        return value;
    }

    /**
     * Stores value under key, then saves the storage with the current binding key.
     */
    @Override
    public void i(String key, String value) {
        a_2 secureStorage = openSecureStorage();
        if (secureStorage == null) {
            return;
        }

        try {
            secureStorage.f(value, key);
            saveBindingKey(secureStorage);
        } catch (SecureStorageSDKException e) {
        }
    }

}
