package com.cyvevex.digipass.sdk.utils.devicebinding;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoResult;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;

import java.nio.charset.StandardCharsets;

/**
 * Device binding: a fingerprint that stays the same on one device and differs between devices,
 * the SHA-256 of the salt and the chosen device identifiers, as upper-case hexadecimal.
 * <p>
 * Error codes: -4401 no context, -4402 no salt, -4403 no device identifier chosen or readable,
 * -4404 the hash failed.
 */
public final class DeviceBinding {

    private DeviceBinding() {
    }

    /**
     * The fingerprint from the Android ID alone, the default choice of identifiers.
     */
    public static String getFingerprint(String salt, Context context) throws DeviceBindingSDKException {
        // The default parameters use the Android ID and not the serial.
        return getFingerprint(new DeviceBindingParams(salt, context));
    }

    /**
     * The fingerprint from the identifiers that the parameters choose.
     */
    public static String getFingerprint(DeviceBindingParams params) throws DeviceBindingSDKException {
        // The context is checked before the salt, so both missing gives -4401.
        if (params.getContext() == null) {
            throw new DeviceBindingSDKException(-4401);
        }
        // An empty salt is rejected along with a null one.
        if (params.getSalt() == null || params.getSalt().isEmpty()) {
            throw new DeviceBindingSDKException(-4402);
        }
        StringBuilder identifiers = new StringBuilder();
        if (params.isAndroidIdUsed()) {
            // A null Android ID fails with -4403 even when the serial is also chosen.
            String androidId = Settings.Secure.getString(params.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null) {
                throw new DeviceBindingSDKException(-4403);
            }
            identifiers.append(androidId);
        }
        if (params.isSerialUsed()) {
            // The '|' comes first even without the Android ID: salt "s", ID "a", serial "b" gives
            // "s|a|b", and serial only gives "s||b". The serial has no null check.
            identifiers.append('|').append(Build.SERIAL);
        }
        // This is reached only when neither identifier is chosen.
        if (identifiers.length() == 0) {
            throw new DeviceBindingSDKException(-4403);
        }
        CryptoResult hash = CryptoUtil.hash((byte) 3,
                (params.getSalt() + '|' + identifiers).getBytes(StandardCharsets.UTF_8));
        if (hash.getReturnCode() != 0) {
            throw new DeviceBindingSDKException(-4404);
        }
        // A SHA-256 hash is 32 bytes, which gives 64 hexadecimal characters.
        return CryptoUtil.bytesToHex(hash.getOutput());
    }
}
