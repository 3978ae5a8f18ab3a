package com.cyvevex.digipass.sdk.utils.devicebinding;

import android.content.Context;

/**
 * What a device fingerprint is computed from: a salt, the context to read the device with, and
 * which device identifiers take part.
 */
public class DeviceBindingParams {

    private final String salt;
    private final Context context;
    /**
     * These defaults must stay as they are, or the fingerprints of existing users change: the
     * Android ID on, the serial off.
     */
    private boolean androidIdUsed = true;
    private boolean serialUsed = false;

    /**
     * @param salt the application's salt, mixed into the fingerprint
     * @param context the context to read the device identifiers with
     */
    public DeviceBindingParams(String salt, Context context) {
        // Nothing is checked here; getFingerprint rejects a null context or salt.
        this.salt = salt;
        this.context = context;
    }

    /**
     * Whether the Android ID takes part in the fingerprint (it does unless told otherwise).
     */
    public void setAndroidIdUsed(boolean androidIdUsed) {
        this.androidIdUsed = androidIdUsed;
    }

    /**
     * Whether the hardware serial number takes part in the fingerprint (it doesn't unless told).
     */
    public void setSerialUsed(boolean serialUsed) {
        this.serialUsed = serialUsed;
    }

    /**
     * Only the package reads these, so the parameters cannot be read back by callers.
     */
    String getSalt() {
        return salt;
    }

    Context getContext() {
        return context;
    }

    boolean isAndroidIdUsed() {
        return androidIdUsed;
    }

    boolean isSerialUsed() {
        return serialUsed;
    }
}
