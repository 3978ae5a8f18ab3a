/*
 * Keeps sensitive values in a SecureStore from the secure storage SDK on behalf of the inherited
 * storage manager. putSecureValue() opens the store into a field. deleteInstanceKeys(),
 * storeKey(), loadHashtable(), putSecureBytes() and putValue() act on that field, so
 * putSecureValue() must run first. deleteKey() uses the static SDK delete and needs no open store.
 * SDK failures in these methods become a ControllerException built from the SDK error code.
 * install() registers one instance, bound to the given context, as the global storage manager.
 */
package app.platform.security;

import android.content.Context;

import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDKException;
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStore;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.DigipassAuthManager;
import com.cyvevex.dp4mobile.common.utils.ResponseCalculator;

import java.util.Hashtable;

/**
 * A storage manager for sensitive data backed by the secure storage SDK.
 */
public final class SecureStorage extends AbstractStorageManager {
    private final Context context;
    /**
     * Null until putSecureValue() succeeds, and replaced by each later successful call.
     */
    private SecureStore secureStorage;

    public static void install(Context context) {
        AbstractStorageManager.instance = new SecureStorage(context);
    }

    private SecureStorage(Context context) {
        this.context = context;
    }

    @Override
    protected void deleteInstanceKeys(String instanceName) throws ControllerException {
        try {
            secureStorage.remove(instanceName);
        } catch (SecureStorageSDKException e) {
            throw new ControllerException(DigipassAuthManager.buildResultFromCode(e.getErrorCode()));
        }
    }

    @Override
    protected void storeKey(String tag) throws ControllerException {
        try {
            // 320 is the same iteration value used by putSecureValue() and returned by FileStorage.getIterationCount().
            secureStorage.save(tag, 320, context);
        } catch (SecureStorageSDKException e) {
            throw new ControllerException(DigipassAuthManager.buildResultFromCode(e.getErrorCode()));
        }
    }

    @Override
    protected void deleteKey(String tag) throws ControllerException {
        try {
            SecureStore.delete(tag, context);
        } catch (SecureStorageSDKException e) {
            throw new ControllerException(DigipassAuthManager.buildResultFromCode(e.getErrorCode()));
        }
    }

    @Override
    protected Hashtable<String, Object> loadHashtable() throws ControllerException {
        try {
            // Copies the store's entries into a new Hashtable, so changes to the returned table
            // are not written to the store.
            return new Hashtable<>(secureStorage.getAll());
        } catch (SecureStorageSDKException e) {
            throw new ControllerException(DigipassAuthManager.buildResultFromCode(e.getErrorCode()));
        }
    }

    @Override
    protected String getSecretKey() throws ControllerException {
        // Recomputed on every call from two fixed hex strings through ResponseCalculator.
        return ResponseCalculator.computeResponse("D6904EC533C25FD34D276C7EF17C8332", "5C862022E4168B53EF8ED058A65F77CD7F392410DA1F7D8A82DE9A483E7FC45DD9F9D662F5A77DBBE1EC79BC205475ACCA1D6AD22A8AFA0A87F21AD5EDDC5CB3");
    }

    /**
     * Declares SecureStorageSDKException because the delete in the retry path can throw it
     * unwrapped.
     */
    @Override
    protected void putSecureValue(String tag, String value) throws SecureStorageSDKException, ControllerException {
        // If opening fails, the store under tag is deleted, losing its contents, and opened once
        // more; a second failure becomes a ControllerException.
        try {
            secureStorage = SecureStore.open(tag, value, 320, context);
        } catch (SecureStorageSDKException e) {
            // On failure, delete the storage and try once more
            SecureStore.delete(tag, context);
            try {
                secureStorage = SecureStore.open(tag, value, 320, context);
            } catch (SecureStorageSDKException e1) {
                throw new ControllerException(DigipassAuthManager.buildResultFromCode(e1.getErrorCode()));
            }
        }
    }

    @Override
    protected void putSecureBytes(String tag, byte[] value) throws ControllerException {
        try {
            secureStorage.putBytes(tag, value);
        } catch (SecureStorageSDKException e) {
            throw new ControllerException(DigipassAuthManager.buildResultFromCode(e.getErrorCode()));
        }
    }

    @Override
    protected void putValue(String tag, String value) throws ControllerException {
        try {
            secureStorage.putString(tag, value);
        } catch (SecureStorageSDKException e) {
            throw new ControllerException(DigipassAuthManager.buildResultFromCode(e.getErrorCode()));
        }
    }
}
