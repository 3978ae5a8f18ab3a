package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDKException;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.models.NotificationsStack;
import com.cyvevex.dp4mobile.common.models.view.SessionRules;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionData;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionState;
import com.cyvevex.dp4mobile.common.utils.FadParser;
import com.cyvevex.dp4mobile.common.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Hashtable;
import java.util.List;

/**
 * Persists one TransactionState as flat key/value entries. Subclasses supply the storage backend
 * through the abstract put, load and delete methods.
 */
public abstract class AbstractStorageManager
{

    /**
     * The single instance of {@link AbstractStorageManager}.
     */
    protected static AbstractStorageManager instance;

    /**
     * The data that will be loaded and saved into this manager.
     */
    private final TransactionState data = new TransactionState();

    /**
     * Handles an error when an exception is caught.
     */
    private void handleError(final Exception e) throws ControllerException
    {
        // Check if we are initialized.
        if (AppContext.getInstance() != null)
        {
            // Throw generic exception if needed.
            final String errorCode = "InternalError";
            // The configured "InternalError" message is fetched first, then kept with the code
            // replaced, or swapped for the ControllerException's own message.
            String errorMessage = AppContext.getInstance().getConfiguration().getError(errorCode).getText();

            // Check error type.
            if (e instanceof ControllerException)
            {
                // Keep the original message.
                errorMessage = e.getMessage();
            }
            else
            {
                // Replace with -100 error code.
                errorMessage = StringUtils.replaceAll(errorMessage, "%_ErrorCode_%", "-100");
            }

            // Throw final exception.
            throw new ControllerException(errorCode, errorMessage, e);
        }
        // Without an AppContext there is no configured message, but the failure is still thrown.
        throw new ControllerException("InternalError", e.getMessage(), e);
    }

    /**
     * Writes the state of the controller.
     *
     * @param data The items to write.
     * @throws ControllerException if any error occurs.
     */
    private void writeState(final TransactionState data) throws ControllerException
    {

        // Numbers and booleans are written as text via string concatenation. writeStringIfPresent
        // skips any value that CryptoUtil.isNullOrEmpty rejects.
        writeStringIfPresent("v", data.getVersion() + "");
        writeStringIfPresent("cVersion", data.getMaxAttempts() + "");

        // Save the number of items in the data.
        final int instanceCount = data.getItems().size();
        // The count is stored so readState knows how many "instanceN" prefixes to read back.
        writeStringIfPresent("instCnt", instanceCount + "");
        // Save the name.
        writeStringIfPresent("lg", data.getLanguage());
        // Save the completion state.
        writeStringIfPresent("eula", data.isCompleted() + "");
        // Save the timestamp.
        writeStringIfPresent("ts", data.getTimestamp(false) + "");
        // Save the IV Response.
        writeStringIfPresent("ivr", data.getIvrSettings());

        // Save the current offline notification
        final byte[] stackData = data.getNotifications().serialize();
        writeBytesIfPresent("notifStack", stackData);

        // Handle the state of the current item.
        if (data.isSent())
        {
            // Writing "false" here means readState will not rebuild the current item on the next
            // load, because it requires dppPostAct to be "true". The sent flag is cleared so this
            // happens only once.
            writeStringIfPresent("dppPostAct", "false");
            data.setSent(false);
        }
        else if (data.getCurrent() != null)
        {
            // The current item is written only when it was not just sent. Its timestamp is the one
            // read with getTimestamp(true).
            final TransactionData current = data.getCurrent();

            // Save the current SV.
            writeBytesIfPresent("dppSv", current.getStaticVector());
            // Save the current DV.
            writeBytesIfPresent("dppDv", current.getDynamicVector());

            // Save the current postAction state
            writeStringIfPresent("dppPostAct", current.isPostActivationDone() + "");

            // Save the timestamp of the current request.
            writeStringIfPresent("dppTs", data.getTimestamp(true) + "");
        }

        // Loop over items.
        for (int index = 0; index < instanceCount; index++)
        {

            // Retrieve the current item.
            final TransactionData currentObj = data.getItems().get(index);

            // Create a key prefix for the current item.
            final String prefix = "instance" + index;

            // The initialized state.
            writeStringIfPresent(prefix + "initialized", currentObj.isInitialized() + "");

            // Only write the details when the object has a reference.
            if (currentObj.getName() != null)
            {
                // Write the name.
                writeStringIfPresent(prefix + "name", currentObj.getName());
                // Write the SV.
                writeBytesIfPresent(prefix + "sv", currentObj.getStaticVector());
                // Write the DV.
                writeBytesIfPresent(prefix + "dv", currentObj.getDynamicVector());
                // Write the userId.
                writeStringIfPresent(prefix + "uId", currentObj.getUserId());
                // Write the rId.
                writeStringIfPresent(prefix + "rId", currentObj.getRegistrationId());
                // Write the tds.
                writeStringIfPresent(prefix + "tds", currentObj.getTdsChoice());
                // Write the postAction state.
                writeStringIfPresent(prefix + "postAct", currentObj.isPostActivationDone() + "");
                // Write the biometricUsed state.
                writeStringIfPresent(prefix + "biometricUsed", currentObj.isBiometricUsed() + "");
                // Write the biometricAsked state.
                writeStringIfPresent(prefix + "biometricAsked", currentObj.isBiometricAsked() + "");
                // Write the notifId state.
                writeStringIfPresent(prefix + "notifId", currentObj.getNotificationId());
                // Write the pwdFrmt state.
                writeStringIfPresent(prefix + "pwdFrmt", currentObj.getPasswordFormat() + "");
                // Write the fingerprintVersion.
                writeStringIfPresent(prefix + "fingerprintVersion", currentObj.getFingerprintVersion() + "");
            }
        }

        // Cleanup unused values.
        final Hashtable<String, Object> all = this.loadHashtable();
        for (final String key : all.keySet())
        {
            // Removes entries for the first index past the count, found by prefix. For example,
            // with count 2 every key starting with "instance2" is passed on, which also matches
            // "instance20...".
            if (key.startsWith("instance" + instanceCount))
            {
                this.deleteInstanceKeys(key);
            }
        }
    }

    /**
     * Reads the state of the controller.
     *
     * @param attr The hashtable with all storage data.
     * @param data The variable which will hold all data.
     * @throws IOException if an IO error occured.
     */
    private void readState(final Hashtable<String, Object> attr, final TransactionState data)
            throws IOException
    {

        // Read the progress.
        data.setVersion(this.readInt(attr, "v"));

        // Restore the current controller version.
        data.setMaxAttempts(this.readInt(attr, "cVersion"));

        // Retrieve the name.
        data.setLanguage(this.readString(attr, "lg"));

        // Retrieve the completion state.
        data.setCompleted(this.readBoolean(attr, "eula"));

        // Retrieve the timestamp.
        data.setTimestamp(this.readInt(attr, "ts"), false);

        // Retrieve the IV Response.
        data.setIvrSettings(this.readString(attr, "ivr"));

        // Retrieve the current offline notification.
        final byte[] stackData = this.readBytes(attr, "notifStack");
        // Without stored bytes, the stack already in data is kept.
        if (stackData != null)
        {
            data.setNotifications(this.deserializeStack(stackData));
        }

        // Retrieve the current postAction state.
        if (attr.containsKey("dppSv") && this.readBoolean(attr, "dppPostAct"))
        {
            // Get the default instance.
            final TransactionData currentObj = this.getOrCreateDefaultInstance();
            // Set the SV value.
            currentObj.setStaticVector(this.readBytes(attr, "dppSv"));
            // Set the DV value.
            currentObj.setDynamicVector(this.readBytes(attr, "dppDv"));
            // Set the postAction state.
            currentObj.setPostActivationDone(this.readBoolean(attr, "dppPostAct"));

            // Retrieve the timestamp of the current request.
            data.setTimestamp(this.readInt(attr, "dppTs"), true);
        }

        // Retrieve the number of instances.
        final int instanceCount = this.readInt(attr, "instCnt");

        // Loop over all instances.
        for (int index = 0; index < instanceCount; index++)
        {

            // The instance.
            final TransactionData currentObj = new TransactionData();

            // Create a key prefix for the current item.
            final String prefix = "instance" + index;

            // Retrieve the initialized state.
            currentObj.setInitialized(this.readBoolean(attr, prefix + "initialized"));

            // Initialize current item.
            if (currentObj.isInitialized())
            {

                // Retrieve the name of the current instance.
                currentObj.setName(this.readString(attr, prefix + "name"));

                // Retrieve the SV of the current instance.
                currentObj.setStaticVector(this.readBytes(attr, prefix + "sv"));

                // Retrieve the DV of the current instance.
                currentObj.setDynamicVector(this.readBytes(attr, prefix + "dv"));

                // Retrieve the userId of the current instance.
                currentObj.setUserId(this.readString(attr, prefix + "uId"));

                // Retrieve the rId of the current instance.
                currentObj.setRegistrationId(this.readString(attr, prefix + "rId"));

                // Retrieve the tds of the current instance.
                currentObj.setTdsChoice(this.readString(attr, prefix + "tds"));

                // Retrieve the postAction state of the current instance.
                currentObj.setPostActivationDone(this.readBoolean(attr, prefix + "postAct"));

                // Retrieve the biometricUsed state of the current instance.
                currentObj.setBiometricUsed(this.readBoolean(attr, prefix + "biometricUsed"));

                // Retrieve the biometricAsked state of the current instance.
                currentObj.setBiometricAsked(this.readBoolean(attr, prefix + "biometricAsked"));

                // Retrieve the notifId state of the current instance.
                currentObj.setNotificationId(this.readString(attr, prefix + "notifId"));

                // Retrieve the pwdFrmt state of the current instance.
                currentObj.setPasswordFormat(this.readInt(attr, prefix + "pwdFrmt"));

                // Retrieve the fingerprintVersion of the current instance.
                int version = this.readInt(attr, prefix + "fingerprintVersion");
                // A missing entry reads as 0 through readInt and is mapped to 3.
                if (version == 0)
                {
                    version = 3;
                }
                currentObj.setFingerprintVersion(version);

                // Keep the object only if it is valid.
                if (currentObj.getName() != null)
                {
                    data.addItem(currentObj);
                }
            }
        }
    }

    /**
     * Deserializes the stored notifications stack.
     *
     * @param stackData The serialized stack.
     * @return The stack, or an empty stack if its class could not be found.
     * @throws IOException if an IO error occured.
     */
    private NotificationsStack deserializeStack(final byte[] stackData) throws IOException
    {
        // Only ClassNotFoundException falls back to an empty stack. Stream and format errors
        // propagate as IOException.
        NotificationsStack stack;
        try
        {
            final ByteArrayInputStream stream = new ByteArrayInputStream(stackData);
            stack = (NotificationsStack) new ObjectInputStream(stream).readObject();
        }
        catch (final ClassNotFoundException e)
        {
            stack = new NotificationsStack();
        }
        return stack;
    }

    /**
     * Writes a byte-array value when it is not null.
     *
     * @param key The key.
     * @param value The value.
     */
    private void writeBytesIfPresent(final String key, final byte[] value) throws ControllerException
    {
        if (value != null)
        {
            this.putSecureBytes(key, value);
        }
    }

    /**
     * Writes a string value when it is not empty.
     *
     * @param key The key.
     * @param value The value.
     */
    private void writeStringIfPresent(final String key, final String value) throws ControllerException
    {
        // Strings rejected by CryptoUtil.isNullOrEmpty are never written, so an earlier stored value under the same
        // key is left in place.
        if (!CryptoUtil.isNullOrEmpty(value))
        {
            this.putValue(key, value);
        }
    }

    /**
     * Processes every item and then the current item.
     *
     * @throws ControllerException if any error occur
     */
    public void cleanupInstances() throws ControllerException
    {
        // Each validation may call save, so the state can be persisted once per item plus once for
        // the current item.
        for (int i = this.data.getItems().size() - 1; i >= 0; i--)
        {
            this.validateInstance(this.data.getItems().get(i));
        }
        if (this.data.getCurrent() != null)
        {
            this.validateInstance(this.data.getCurrent());
        }
    }

    /**
     * Save the data independently from any user action.
     *
     * @throws ControllerException if any error occur
     */
    public void save() throws ControllerException
    {
        // The storage key is built before writing. storeKey runs only after every value has been
        // written, and any failure goes through handleError.
        try
        {
            // Define the secret key holder identifier.
            String key = AbstractKeyManager.getInstance().getKeyForType(5) + this.getSecretKey();

            // Write the current state.
            this.writeState(this.data);

            // Store the key in the selected backend
            this.storeKey(key);
        }
        catch (final Exception e)
        {
            this.handleError(e);
        }
    }

    /**
     * Loads the data, falling back to older storages and to the legacy migration when nothing is stored.
     *
     * @throws ControllerException if any error occur
     */
    public void load() throws ControllerException
    {
        try
        {
            // Only the item list is cleared; the current item and scalar fields keep their
            // previous values unless the stored state overwrites them.
            this.data.getItems().clear();
            final String key = AbstractKeyManager.getInstance().getKeyForType(5) + this.getSecretKey();
            // "dfms4142" is pointed at the current key before loadHashtable so the load reads the
            // current storage.
            this.putSecureValue("dfms4142", key);
            Hashtable<String, Object> attr = this.loadHashtable();
            if (!attr.isEmpty())
            {
                this.readState(attr, this.data);
            }
            else if (AppContext.getInstance().getConfiguration().isDeviceIdentificationMigrationEnabled())
            {
                // Try the storage of key type 4.
                final String previousKey = AbstractKeyManager.getInstance().getKeyForType(4);
                // If there is no key of type 4, attr stays empty and the type 3 storage is tried
                // next.
                if (previousKey != null)
                {
                    this.putSecureValue("dfms48", previousKey + this.getSecretKey());
                    attr = this.loadHashtable();
                }
                if (!attr.isEmpty())
                {
                    this.readState(attr, this.data);
                    // After reading an older storage: progress is set to 5, the entry is pointed
                    // back at the current key, state is saved there, and the old entry is deleted.
                    // The save must happen before the deletion so the data is never held by
                    // neither entry.
                    this.data.setVersion(5);
                    this.putSecureValue("dfms4142", key);
                    this.save();
                    this.deleteKey("dfms48");
                }
                else
                {
                    // Try the storage of key type 3.
                    final String olderKey = AbstractKeyManager.getInstance().getKeyForType(3);
                    if (olderKey != null)
                    {
                        this.putSecureValue("dfms", olderKey + this.getSecretKey());
                        attr = this.loadHashtable();
                    }
                    if (!attr.isEmpty())
                    {
                        this.readState(attr, this.data);
                        this.data.setVersion(5);
                        this.putSecureValue("dfms4142", key);
                        this.save();
                        this.deleteKey("dfms");
                    }
                    else
                    {
                        // Nothing stored, migrate the legacy data.
                        AbstractStorageMigrationManager.getInstance().migrate(this.data);
                        // The same finalization as for older storages; legacy data is deleted only
                        // after the migrated state is saved.
                        this.data.setVersion(5);
                        this.putSecureValue("dfms4142", key);
                        this.save();
                        AbstractStorageMigrationManager.getInstance().finishMigration();
                        AbstractStorageMigrationManager.getInstance().deleteLegacyData();
                    }
                }
            }
        }
        catch (final Exception e)
        {
            this.handleError(e);
        }
    }

    /**
     * Retrieves the current item, creating it when missing.
     *
     * @return The current item.
     */
    public TransactionData getOrCreateDefaultInstance()
    {
        // Creates the current item lazily with reference "DIGIPASS+" and approved set. Later calls
        // return the same object.
        if (this.data.getCurrent() == null)
        {
            final TransactionData current = new TransactionData();
            current.setName("DIGIPASS+");
            current.setApproved(true);
            this.data.setCurrent(current);
        }
        return this.data.getCurrent();
    }

    /**
     * Validates the instance and processes it when needed, then saves the data.
     *
     * @param instance The instance to validate.
     */
    private void validateInstance(final TransactionData instance) throws ControllerException
    {
        try
        {
            // Items not cancelled are always processed and saved.
            if (!instance.isPostActivationDone())
            {
                this.data.processItem(instance);

                // Save the data.
                this.save();
            }
            else
            {
                final FadParser cryptApp = AbstractStorageManager.createCryptoInfo(instance);
                // A cancelled item is processed only when it is unapproved, its crypto info is
                // sealed and no primary value is set, or when the crypto info is missing, open or
                // final. Otherwise it is left untouched.
                if (!instance.isApproved() && cryptApp != null && cryptApp.isSealed()
                        && !SessionRules.hasTokenDerivation())
                {
                    this.data.processItem(instance);

                    // Save the data.
                    this.save();
                }
                else if (cryptApp == null || cryptApp.isOpen() || cryptApp.isFinal())
                {
                    this.data.processItem(instance);

                    // Save the data.
                    this.save();
                }
            }
        }
        catch (final Exception ex)
        {
            // Any failure during validation still processes and saves the item.
            this.data.processItem(instance);

            // Save the data.
            this.save();
        }
    }

    /**
     * Retrieves the current data. This allows classes to access and set current-only values.
     *
     * @return The current data.
     */
    public TransactionState getData()
    {
        return this.data;
    }

    /**
     * Retrieves a TransactionData instance with a name which matches the requested name.
     *
     * @param name The instance name to retrieve.
     * @return The instance, or null.
     */
    protected static TransactionData findInstanceByName(final String name)
    {
        // Returns the first item whose crypto info label equals name; the loop stops at the first
        // match.
        TransactionData returnObj = null;

        // Get instances.
        final List<TransactionData> instances = AbstractStorageManager
                .getInstance().getData().getItems();

        // Loop to find the current name.
        for (int i = 0; returnObj == null && i < instances.size(); i++)
        {

            // Retrieve the current initializer.
            final FadParser instance = AbstractStorageManager.createCryptoInfo(instances.get(i));

            // Check if the current name is the one we are looking for; an item without crypto
            // info (no SV or DV, and no default configured) has none.
            if (instance != null && name.equals(instance.getLabel()))
            {
                returnObj = instances.get(i);
            }
        }

        // Return.
        return returnObj;
    }

    /**
     * Retrieves the current activated crypto app.
     *
     * @return The current activated crypto app, or null if nothing found.
     */
    public static FadParser getActiveCryptoInfo()
    {
        TransactionData current;
        // Only while not activated, the first stored item is used when the context has no current
        // instance.
        if (SessionRules.hasNoStandardActivation())
        {
            current = AppController.getInstance().getCurrentActivation();
            if (current == null && AbstractStorageManager.getInstance().getData().getItems().size() > 0)
            {
                current = AbstractStorageManager.getInstance().getData().getItems().get(0);
            }
        }
        else
        {
            current = AppController.getInstance().getCurrentActivation();
        }

        return AbstractStorageManager.createCryptoInfo(current);
    }

    /**
     * Retrieves the specified or default crypto-app.
     *
     * @param initializer The initializer to retrieve the crypto app for.
     * @return The crypto-app, or null if nothing found.
     */
    public static FadParser createCryptoInfo(final TransactionData initializer)
    {
        // Check for non-null initializer.
        if (initializer != null && initializer.getStaticVector() != null
                && initializer.getDynamicVector() != null)
        {
            // An initializer needs both SV and DV; otherwise the configured default application is
            // used.
            return new FadParser(initializer);
        }
        else
        {
            // Create default.
            final String cryptApp = AppContext.getInstance().getActivationFlow().getStaticVector();
            // The default is hex-decoded through CryptoUtil.hexToBytes. Returns null when no default is
            // configured.
            return cryptApp != null ? new FadParser(CryptoUtil.hexToBytes(cryptApp)) : null;
        }
    }

    /**
     * Retrieves the default crypto-app.
     *
     * @return The default crypto-app, or null.
     */
    public static FadParser getDefaultCryptoInfo()
    {
        return AbstractStorageManager.createFallbackCryptoInfo(AppController.getInstance().getCurrentActivation());
    }

    /**
     * Retrieves the fallback crypto-app when the initializer has no values.
     *
     * @param initializer The initializer to check.
     * @return The crypto-app, or null if nothing found.
     */
    private static FadParser createFallbackCryptoInfo(final TransactionData initializer)
    {
        // Check for null.
        if (initializer == null || initializer.getStaticVector() == null
                || initializer.getDynamicVector() == null)
        {
            // Create default.
            final String cryptApp = AppContext.getInstance().getActivationFlow().getStaticVectorLegacy();
            // The fallback is used only when the initializer is missing or incomplete.
            return cryptApp != null ? new FadParser(CryptoUtil.hexToBytes(cryptApp)) : null;
        }

        // A complete initializer yields null here, not its own crypto info.
        return null;
    }

    /**
     * Retrieves the current {@link AbstractStorageManager} implementation in use.
     *
     * @return The {@link AbstractStorageManager} in use.
     */
    public static AbstractStorageManager getInstance()
    {
        if (AbstractStorageManager.instance == null)
        {
            throw new IllegalStateException("AbstractStorageManager not initialized");
        }

        return AbstractStorageManager.instance;
    }

    /**
     * Reads an integer value.
     *
     * @param attr The hashtable holding properties values.
     * @param key The key for which the value is requested.
     * @return The integer value.
     */
    private int readInt(final Hashtable<String, Object> attr, final String key)
    {
        final String value = (String) attr.get(key);
        // A missing key reads as 0. A non-numeric value throws NumberFormatException.
        return Integer.parseInt(value == null ? "0" : value);
    }

    /**
     * Reads a string value.
     *
     * @param attr The hashtable holding properties values.
     * @param key The key for which the value is requested.
     * @return The string value.
     */
    private String readString(final Hashtable<String, Object> attr, final String key)
    {
        return (String) attr.get(key);
    }

    /**
     * Reads a boolean value.
     *
     * @param attr The hashtable holding properties values.
     * @param key The key for which the value is requested.
     * @return The boolean value.
     */
    private boolean readBoolean(final Hashtable<String, Object> attr, final String key)
    {
        // Only the exact string "true" counts as true; a missing key or any other value is false.
        return "true".equals(attr.get(key));
    }

    /**
     * Reads a byte-array value.
     *
     * @param attr The hashtable holding properties values.
     * @param key The key for which the value is requested.
     * @return The byte array value.
     */
    private byte[] readBytes(final Hashtable<String, Object> attr, final String key)
    {
        return (byte[]) attr.get(key);
    }

    /**
     * Store data under this key.
     *
     * @param key the key
     * @param value the data to store
     *
     * @throws SecureStorageSDKException if any error occur with the secure storage
     */
    protected abstract void putSecureValue(String key, String value)
            throws SecureStorageSDKException, ControllerException;

    /**
     * Stores raw data under this key.
     *
     * @param key The key
     * @param data The byte[] data
     */
    protected abstract void putSecureBytes(String key, byte[] data) throws ControllerException;

    /**
     * Store the data under this key.
     *
     * @param key the key
     * @param value the data to store
     * @throws ControllerException if any error occur
     */
    protected abstract void putValue(String key, String value) throws ControllerException;

    /**
     * Removes the stored elements of the given key. Implemented differently dependent on the platform.
     *
     * @param instancePrefix The key to remove.
     */
    protected abstract void deleteInstanceKeys(final String instancePrefix)
            throws ControllerException;

    /**
     * Stores the data with the given key. Implemented differently dependent on the platform.
     *
     * @param key the key to store
     */
    protected abstract void storeKey(final String key) throws ControllerException;

    /**
     * Deletes the storage under the name specified.
     */
    protected abstract void deleteKey(final String key) throws ControllerException;

    /**
     * Loads the raw stored data for further manual parsing.
     *
     * @return The hashtable<string, object> holding string and raw data
     * @throws ControllerException if any error occur
     */
    protected abstract Hashtable<String, Object> loadHashtable() throws ControllerException;

    /**
     * Retrieves the initializer's secret key.
     *
     * @return The initializer's secret key.
     * @throws ControllerException if any error occur when retrieving keys
     */
    protected abstract String getSecretKey() throws ControllerException;
}
