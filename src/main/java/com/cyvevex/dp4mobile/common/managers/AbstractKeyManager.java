package com.cyvevex.dp4mobile.common.managers;

import app.sdk.SdkBridge;
import app.sdk.result.ApiResult;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionData;
import com.cyvevex.dp4mobile.common.utils.StringUtils;

/**
 * Builds the keys used to encrypt and decrypt data, and applies them.
 */
public abstract class AbstractKeyManager {
    /**
     * Set by a subclass; every static getInstance() call fails until this is assigned.
     */
    protected static AbstractKeyManager instance;

    /**
     * Derives the raw key bytes from the stored key for the current key type, with an optional
     * prefix; the derivation step runs 10 times when computeStage2Key is true, otherwise once.
     */
    private byte[] buildKey(String randomKey, boolean computeStage2Key)
            throws ControllerException {

        // The base key depends on the key type saved in storage, so storage must be loaded before
        // any encrypt or decrypt call.
        String key = getKeyForType(AbstractStorageManager.getInstance().getData().getMaxAttempts());

        if (randomKey != null) {
            // The prefix goes in front of the stored key, so the same stored key with different
            // prefixes gives different derived keys.
            key = randomKey + key;
        }

        final int passes;
        if (computeStage2Key) {
            passes = 10;
        } else {
            passes = 1;
        }

        // Each pass feeds the previous pass's output back in, so the stage-2 key is the one-pass
        // result chained through nine more passes.
        for (int i = 0; i < passes; i++) {
            ApiResult result = SdkBridge.hash(
                    (byte) 3, key.getBytes());

            // Any non-zero return code aborts the whole derivation; no partial key is ever
            // returned.
            if (result.getReturnCode() != 0) {
                throw new ControllerException(DigipassAuthManager.buildResultFromCode(
                        result.getReturnCode()));
            }

            // The result is converted back to a string so the next pass and the final conversion
            // below take the same form of input.
            key = CryptoUtil.bytesToHex(result.getOutput());
        }

        return CryptoUtil.hexToBytes(key);
    }

    /**
     * Retrieve the class' static instance.
     * @return The requested instance as <code>AbstractKeyManager</code>
     */
    public static AbstractKeyManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AbstractKeyManager not initialized");
        }

        return instance;
    }

    /**
     * Encrypt the specified data.
     * @param data The data to encrypt
     * @param randomKey A value prepended to the stored key (can be null)
     * @param type The type of encryption to use
     * @return The encrypted data as a byte array
     * @throws ControllerException
     */
    public byte[] encrypt(byte[] data, String randomKey, byte type)
            throws ControllerException {
        return internalEncrypt(
                data, randomKey, type, false);
    }

    /**
     * With advanced set, the key comes from the 10-pass derivation. decrypt always uses the
     * one-pass key, so data encrypted this way cannot be read back through decrypt.
     */
    public byte[] internalEncrypt(byte[] data, String randomKey, byte type,
                                  boolean advanced) throws ControllerException {

        byte[] key = buildKey(randomKey, advanced);

        ApiResult result = SdkBridge.encrypt(
                (byte) 3, type, key, null, data);

        if (result.getReturnCode() != 0) {
            throw new ControllerException(DigipassAuthManager.buildResultFromCode(result.getReturnCode()));
        }

        return result.getOutput();
    }

    /**
     * Uses the one-pass key, matching only data produced by encrypt or by internalEncrypt with
     * advanced false.
     */
    public byte[] decrypt(byte[] encrypted, String randomKey, byte type)
            throws ControllerException {

        byte[] key = buildKey(randomKey, false);

        ApiResult result = SdkBridge.decrypt(
                (byte) 3, type, key, null, encrypted);

        if (result.getReturnCode() != 0) {
            throw new ControllerException(DigipassAuthManager.buildResultFromCode(result.getReturnCode()));
        }

        return result.getOutput();
    }

    /**
     * The profile's InternalError text, or a fixed one when there is no application context to read it from.
     */
    private static String internalErrorMessage() {
        return AppContext.getInstance() == null
                ? "An internal error occurred with code : %_ErrorCode_%."
                : AppContext.getInstance().getConfiguration().getError("InternalError").getText();
    }

    /**
     * Chooses between the local default key and a key derived from the configured server value.
     * Any failure, including a missing configuration, is reported as InternalError with code 103,
     * with a fixed text when there is no application context to read the configured one from.
     */
    public String getDeviceKey() throws ControllerException {
        String deviceKey = null;

        try {
            AppContext appContext = AppContext.getInstance();

            if (appContext.getConfiguration().usesLocalKey()) {
                deviceKey = getDefaultKey();
            } else {
                deviceKey = getKeyFromServerValue(appContext.getConfiguration().getDeviceIdentificationMethod());
            }
        } catch (final Exception e) {
            final String message = StringUtils.replaceAll(internalErrorMessage(),
                    "%_ErrorCode_%",
                    "103"
            );
            throw new ControllerException("InternalError", message, e);
        }

        return deviceKey;
    }

    public String getUserKey() throws ControllerException {
        return getKeyForAccount(AppController.getInstance().getCurrentActivation());
    }

    /**
     * A retry limit of 5 or below goes to the alternate key whenever the local key is in use.
     * Otherwise 5 and 6 use the server value and 4 uses the alternate key, and every other value
     * falls back to the stored key type. dpData must not be null, since a null would surface as
     * InternalError.
     */
    public String getKeyForAccount(final TransactionData dpData) throws ControllerException {
        try {
            final AppContext appContext = AppContext.getInstance();
            // This check runs before the switch, so with the local key in use a value of 5 never
            // reaches the server-value branch.
            if (dpData.getFingerprintVersion() <= 5 &&
                    appContext.getConfiguration().usesLocalKey()) {
                return getAlternateKey();
            }

            switch (dpData.getFingerprintVersion()) {
                case 5:
                case 6:
                    return getKeyFromServerValue(appContext.getConfiguration().getDeviceIdentificationMethod());
                case 4:
                    return getAlternateKey();
            }

            return getKeyForType(AbstractStorageManager.getInstance().getData().getMaxAttempts());
        } catch (final Exception e) {
            throw new ControllerException("InternalError", internalErrorMessage(),
                    e);
        }
    }

    /**
     * Unknown key types, including 0 and negative values, fall through to the default key.
     */
    public String getKeyForType(final int keyType) throws ControllerException {
        try {
            switch (keyType) {
                case 5:
                    return getKeyFromAltServerValue(AppContext.getInstance().getConfiguration().getDeviceIdentificationMethod());
                case 4:
                    return getAlternateKey();
                case 3:
                    return getPinKey();
                default:
                    return getDefaultKey();
            }
        } catch (final Exception e) {
            throw new ControllerException("InternalError", internalErrorMessage(),
                    e);
        }
    }

    protected abstract String getPinKey() throws ControllerException;

    protected abstract String getKeyFromServerValue(final String value) throws ControllerException;

    protected abstract String getKeyFromAltServerValue(final String value) throws ControllerException;

    protected abstract String getAlternateKey() throws ControllerException;

    protected abstract String getDefaultKey();
}
