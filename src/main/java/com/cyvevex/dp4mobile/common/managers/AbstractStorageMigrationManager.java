package com.cyvevex.dp4mobile.common.managers;

import app.sdk.SdkBridge;
import app.sdk.result.ApiResult;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoResult;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionData;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionResult;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionState;
import com.cyvevex.dp4mobile.common.utils.FadParser;
import com.cyvevex.dp4mobile.common.utils.StringUtils;
import com.cyvevex.dp4mobile.common.utils.kdf.Pbkdf2;

import java.io.IOException;

/**
 * Reads state from older formats into a TransactionState: first a prefixed, encrypted string, then
 * a legacy session.
 */
public abstract class AbstractStorageMigrationManager
{

    /**
     * The single instance of {@link AbstractStorageMigrationManager}.
     */
    protected static AbstractStorageMigrationManager instance;

    /**
     * Retrieves the current legacy data, encoded in a string.
     *
     * @return The legacy data, encoded in a string.
     * @throws IOException if any exception occur
     */
    protected abstract String readLegacyString() throws IOException;

    /**
     * Retrieves the legacy session the app was in.
     *
     * @return The legacy session the app was in.
     * @throws ControllerException if any error occured
     */
    protected abstract TransactionResult readLegacySession() throws ControllerException, IOException;

    /**
     * Called once the migration is done.
     */
    public abstract void finishMigration();

    /**
     * Deletes legacy data from the device.
     */
    public abstract void deleteLegacyData();

    /**
     * Retrieves the key derivation's iteration count used at the time of the legacy storage.
     */
    protected abstract int getIterationCount();

    /**
     * Migrates the legacy session data.
     *
     * @return True if a legacy session was found, false otherwise.
     * @throws IOException if any exception occur
     * @throws ControllerException if any error occured
     */
    private boolean migrateCurrentSession(final TransactionState data) throws ControllerException, IOException
    {
        final TransactionResult session = this.readLegacySession();
        if (session == null)
        {
            // Returning false tells the caller nothing was migrated.
            return false;
        }

        // First things first, provide a max version.
        data.setMaxAttempts(1);
        //set the progress to last
        data.setVersion(5);

        // Set the timestamp.
        data.setTimestamp(session.getTimestamp(),false);

        // Set the result text.
        data.setIvrSettings(session.getSummary());

        // Set the completion status.
        data.setCompleted(session.isSuccess());

        // Check if we have the values.
        if (session.getResponse() != null && session.getRequest() != null)
        {
            final TransactionData item = new TransactionData();
            // The migrated item is marked cancelled (post-action pending).
            item.setPostActivationDone(true);
            item.setStaticVector(session.getResponse());
            item.setDynamicVector(session.getRequest());
            item.setRegistrationId(session.getLabel());
            item.setUserId(session.getErrorMessage());
            item.setTdsChoice(session.getStatus());

            // Now add the values to the state.
            final FadParser cryptApp = AbstractStorageManager.createCryptoInfo(item);
            // The item is kept only when its crypto info is not open, and it takes its reference
            // from the crypto info label.
            if (!cryptApp.isOpen())
            {
                item.setName(cryptApp.getLabel());
                data.getItems().add(item);
            }
        }


        return true;
    }

    /**
     * Tries to migrate data from the legacy encoded string.
     *
     * @return True if the migration occured, false otherwise.
     * @throws IOException if any exception occur
     */
    private boolean migrateFromPrefs(final TransactionState data) throws ControllerException, IOException
    {
        // Clear data.
        data.getItems().clear();

        // Read encoded string.
        final String savedData = this.readLegacyString();

        // Check if we have data.
        if (savedData == null)
        {
            return false;
        }

        // Read progress.
        final String progress = savedData.substring(0, 4);
        data.setVersion(Integer.parseInt(progress));

        // Set the max attempts to 2.
        data.setMaxAttempts(2);

        // Get data starting at 4.
        final String state = savedData.substring(4);

        // Decrypt and parse.
        this.parseLegacyState(this.decryptLegacyData(state), data);

        // Set progress to last milestone.
        data.setVersion(5);

        // Done.
        return true;
    }

    /**
     * Transforms data with the built-in key.
     *
     * @param clearText The data to transform.
     * @param mode 0 for the iterated transformation, anything else for the plain one
     * @param shouldTransform passed on to the iterated transformation
     * @return The transformed data.
     * @throws ControllerException and if any error occur
     */
    protected byte[] transformCrypto(final byte[] clearText, final int mode,boolean shouldTransform
    ) throws ControllerException
    {

        // Mode 0 uses the iterated transformation with mode byte 2. Any other mode uses the plain
        // transformation with mode byte 3.
        if (mode == 0)
        {
            final String keyHex;

            // In keyless mode no key is recovered, and an empty hex string is passed on.
            if (!AppController.isKeylessMode())
            {
                final CryptoResult cryptedData = CryptoUtil.unmask(
                        CryptoUtil.hexToBytes("B71B085A4E2E7E30E00962B852EC81A5"),
                        CryptoUtil.hexToBytes("DED08A211B6DBBBC34294AC18750CE4D2C543157588BC9987EBB5C495DC45AD5549DBBD8927278D47342E60362D2F26AE7B7F021CEBAA4FC743C"));

                // Check implem return code.
                if (cryptedData.getReturnCode() != 0)
                {
                    // A nonzero return code is turned into a ControllerException via the auth
                    // manager's code mapping.
                    throw new ControllerException(DigipassAuthManager
                            .buildResultFromCode(cryptedData.getReturnCode()));
                }

                keyHex = new String(cryptedData.getOutput());
            }
            else
            {
                keyHex = "";
            }

            // Transform the data with the counter mode, which reads back what it wrote (any length).
            final byte[] encryptedTemp = AbstractKeyManager.getInstance().internalEncrypt(
                    clearText, keyHex, (byte) 3,shouldTransform);

            // Truncate to 56 bytes.
            final byte[] encrypted = new byte[56];
            // Only the first 56 bytes are kept. A shorter result makes arraycopy throw.
            System.arraycopy(encryptedTemp, 0, encrypted, 0, 56);

            return encrypted;
        }
        else
        {

            // Retrieve default key.
            final CryptoResult cryptedData = CryptoUtil.unmask(CryptoUtil.hexToBytes("B71B085A4E2E7E30E00962B852EC81A5"),
                    CryptoUtil.hexToBytes("DED08A211B6DBBBC34294AC18750CE4D2C543157588BC9987EBB5C495DC45AD5549DBBD8927278D47342E60362D2F26AE7B7F021CEBAA4FC743C"));

            // Check implem return code.
            if (cryptedData.getReturnCode() != 0)
            {
                throw new ControllerException(DigipassAuthManager
                        .buildResultFromCode(cryptedData.getReturnCode()));
            }

            final String keyHex = new String(cryptedData.getOutput());

            // Perform the transformation.
            return AbstractKeyManager.getInstance().encrypt(clearText, keyHex, (byte) 3);
        }
    }

    /**
     * Decrypts the legacy data.
     *
     * @param encryptedHex The hexadecimal string representation of the data to perform.
     * @return The decrypted data.
     * @throws ControllerException if any error occur
     */
    private String decryptLegacyData(final String encryptedHex) throws ControllerException
    {

        // Get max version.
        final int version = AbstractStorageManager.getInstance().getData().getMaxAttempts();

        // Get the iteration count.
        final int iterations = this.getIterationCount();

        // Retrieve the key's salt.
        final String salt = AbstractKeyManager.getInstance().getKeyForType(version);

        // Retrieve the initializer's secret key.
        final String initializer = AbstractStorageManager.getInstance().getSecretKey();

        // Generate the key.
        final byte[] keyBytes = Pbkdf2.derive(salt.getBytes(), initializer.getBytes(),
                iterations, 32);

        // Decrypt.
        final ApiResult decryptedResult = SdkBridge.decrypt((byte) 3,
                (byte) 3, keyBytes, null, CryptoUtil.hexToBytes(encryptedHex));

        // Check return code.
        if (decryptedResult.getReturnCode() != 0)
        {
            // A nonzero return code aborts the migration with the mapped error.
            throw new ControllerException(DigipassAuthManager
                    .buildResultFromCode(decryptedResult.getReturnCode()));
        }

        // Retrieve decrypted data as string.
        return new String(decryptedResult.getOutput());
    }

    /**
     * Parses the legacy state.
     *
     * @param initialState The legacy state, in a single line, to parse.
     * @param data The state to fill.
     */
    private void parseLegacyState(final String initialState, final TransactionState data)
    {

        // First, split data.
        final String[] legacyItems = StringUtils.split(initialState, "§");

        // Create a temporary current instance.
        final TransactionData current = new TransactionData();
        // The current item is attached to data only when one of the dpp keys is present.
        current.setName("DIGIPASS+");
        current.setApproved(true);

        // Loop over items.
        for (int i = 0; i < legacyItems.length; i++)
        {

            // Split key-value.
            final String[] pair = StringUtils.split(legacyItems[i], "¨");

            // Top-level entries are split on "§" and key/value on "¨". Entries that do not have
            // exactly two parts are ignored, as are unknown keys.
            if (pair.length == 2)
            {

                // Key and value.
                final String key = pair[0];
                final String value = pair[1];

                // Parse name.
                if ("lg".equals(key))
                {
                    data.setLanguage(value);
                }
                // Parse completion.
                else if ("eula".equals(key))
                {
                    data.setCompleted(value.equals("true"));
                }
                // Parse IV response.
                else if ("ivr".equals(key))
                {
                    data.setIvrSettings(value);
                }
                // Parse timestamp.
                else if ("ts".equals(key))
                {
                    // A non-numeric timestamp throws NumberFormatException.
                    data.setTimestamp(Integer.parseInt(value), false);
                }
                // Parse current SV.
                else if ("dppSv".equals(key))
                {

                    // Set the current item.
                    data.setCurrent(current);

                    current.setStaticVector(CryptoUtil.hexToBytes(value));
                }
                // Parse current DV.
                else if ("dppDv".equals(key))
                {

                    // Set the current item.
                    data.setCurrent(current);

                    current.setDynamicVector(CryptoUtil.hexToBytes(value));
                }
                // Parse current post-action.
                else if ("dppPostAct".equals(key))
                {

                    // Set the current item.
                    data.setCurrent(current);

                    current.setPostActivationDone(value.equals("true"));
                }
                else if ("dppTs".equals(key))
                {
                    data.setTimestamp(Integer.parseInt(value), true);
                }
                // Parse instance.
                else if ("instance".equals(key))
                {

                    // Instance.
                    final TransactionData item = new TransactionData();

                    // Add instance.
                    data.getItems().add(item);

                    // Split.
                    final String[] strings = StringUtils.split(value, "¦");

                    // Loop to string pairs.
                    for (int j = 0; j < strings.length; j++)
                    {

                        // Split key value.
                        final String[] kvPair = StringUtils.split(strings[j], "¯");

                        // Instance fields are split on "¦" and key/value on "¯". The item is added
                        // even when no name field is found.
                        if (kvPair.length == 2)
                        {

                            // Key and value.
                            final String kvPairKey = kvPair[0];
                            final String kvPairValue = kvPair[1];

                            // Parse name.
                            if ("name".equals(kvPairKey))
                            {
                                item.setName(kvPairValue);
                            }
                            // Parse SV.
                            else if ("sv".equals(kvPairKey))
                            {
                                item.setStaticVector(CryptoUtil.hexToBytes(kvPairValue));
                            }
                            // Parse DV.
                            else if ("dv".equals(kvPairKey))
                            {
                                item.setDynamicVector(CryptoUtil.hexToBytes(kvPairValue));
                            }
                            // Parse userId.
                            else if ("uId".equals(kvPairKey))
                            {
                                item.setUserId(kvPairValue);
                            }
                            // Parse rId.
                            else if ("rId".equals(kvPairKey))
                            {
                                item.setRegistrationId(kvPairValue);
                            }
                            // Parse tds.
                            else if ("tds".equals(kvPairKey))
                            {
                                item.setTdsChoice(kvPairValue);
                            }
                            // Parse PostAction.
                            else if ("postAct".equals(kvPairKey))
                            {
                                item.setPostActivationDone(kvPairValue.equals("true"));
                            }

                        }

                    }

                }

            }

        }

    }

    /**
     * Migrates any legacy version to the current version. This invloves parsing old data formats and decrypting the
     * data if needed.
     *
     * @throws ControllerException if any error occurs.
     */
    public void migrate(final TransactionState data) throws ControllerException, IOException
    {
        // First check for the legacy encoded string.
        if (!this.migrateFromPrefs(data))
        {
            // Check for anything in the legacy session.
            this.migrateCurrentSession(data);
        }
    }

    /**
     * Retrieves the {@link AbstractStorageMigrationManager} for the current app.
     *
     * @return The migration manager for the current app.
     */
    public static AbstractStorageMigrationManager getInstance()
    {
        // Throws until a subclass assigns the static instance.
        if (AbstractStorageMigrationManager.instance == null)
        {
            throw new IllegalStateException("AbstractStorageMigrationManager not initialized");
        }

        return AbstractStorageMigrationManager.instance;
    }
}
