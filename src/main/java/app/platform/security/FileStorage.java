/*
 * Reads the session data and the string that an older storage scheme left in the app's private
 * files, so the inherited migration logic can move them into the new storage. readLegacySession()
 * decrypts the "ds" file, picks the legacy version from its prefix and splits the plaintext into a
 * TransactionResult. readLegacyString() returns the raw "dms" contents. finishMigration() and
 * deleteLegacyData() delete those same two files. install() registers one instance, bound to the
 * given context, as the global migration manager.
 */
package app.platform.security;

import android.content.Context;
import android.text.TextUtils;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoResult;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageMigrationManager;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionResult;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A simple file storage system migration mechanism.
 */
public class FileStorage extends AbstractStorageMigrationManager {
    private final Context context;

    public static void install(Context context) {
        AbstractStorageMigrationManager.instance = new FileStorage(context);
    }

    private FileStorage(Context context) {
        this.context = context;
    }

    /**
     * Scans the app's private file list for an exact name match and returns false when the list is
     * empty.
     */
    private boolean fileExists(String fileName) {
        for (String file : context.fileList()) {
            if (file.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for a null or empty entry. Otherwise it decodes the hex and passes the bytes
     * through the inherited transformCrypto with the given key type.
     */
    private byte[] decryptEntry(String[] entries, int index, int applicationKeyType) throws ControllerException {
        byte[] value = null;
        if (!TextUtils.isEmpty(entries[index])) {
            byte[] valueCiphered = CryptoUtil.hexToBytes(entries[index]);
            value = transformCrypto(valueCiphered, applicationKeyType, true);
        }
        return value;
    }

    /**
     * Reads the whole file in 1024-byte chunks and decodes it with the platform default charset.
     * The stream is closed even when reading fails.
     */
    private String readFile(String tag) throws IOException {
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(tag);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = fis.read(buffer)) != -1) {
                baos.write(buffer, 0, length);
            }
            return new String(baos.toByteArray());
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Runs once migration is done; with "ds" removed, readLegacySession() returns null from then
     * on.
     */
    @Override
    public void finishMigration() {
        context.deleteFile("ds");
    }

    /**
     * Once "dms" is removed, readLegacyString() returns null.
     */
    @Override
    public void deleteLegacyData() {
        context.deleteFile("dms");
    }

    @Override
    protected TransactionResult readLegacySession() throws ControllerException, IOException {
        if (!fileExists("ds")) {
            return null;
        }

        String keysCiphered = readFile("ds");

        byte[] keysBytes;
        String applicationKey;
        byte[] keysBytesCiphered;
        // The 11-character "VERSION_001" prefix marks version 1 and is cut off before hex
        // decoding. Any other content is treated as version 0 and decoded whole.
        if (keysCiphered.startsWith("VERSION_001")) {
            // Version 1
            AbstractStorageManager.getInstance().getData().setMaxAttempts(1);

            keysBytesCiphered = CryptoUtil.hexToBytes(
                keysCiphered.substring(11));
            String appKeyBytes1 = "651ACEDE3B72A1BED7ECB49C52A831CA";
            String appKeyBytes2 = "E55F0FB1D9A2127AEE1E4AB49824161D63E5B90B7705580FB879F11331BEC61AD526BDAE2C807965ABCE8B9E0FB488A8CF5EFBBBDD674D93729F";

            byte[] applicationKeyBytes =
                CryptoUtil.hexToBytes(appKeyBytes1);
            CryptoResult keyObfuscation = CryptoUtil.unmask(applicationKeyBytes,
                    CryptoUtil.hexToBytes(appKeyBytes2));
            // If unmask reports a non-zero code, the key is left empty and decryption still goes
            // ahead with it.
            applicationKey = (keyObfuscation.getReturnCode() == 0) ? new String(
                keyObfuscation.getOutput()) : "";
            keysBytes = AbstractKeyManager.getInstance().decrypt(keysBytesCiphered, applicationKey,
                    (byte) 3);
        } else {
            // Version 0
            AbstractStorageManager.getInstance().getData().setMaxAttempts(0);

            keysBytesCiphered =
                CryptoUtil.hexToBytes(keysCiphered);
            String applicationKeyBytes1 = "EECE5F55D557F69D7626DD17E9FD35D2";
            String applicationKeyBytes2 = "7102BD74DBB290A328F5D309EB13F3CD5D93C368EAEF89916006E7A58DBCE3B4A0467F9883A6CA79E10EA2916D882EA2862A5B1229";

            byte[] applicationKeyBytes = CryptoUtil.hexToBytes(
                applicationKeyBytes1);
            CryptoResult keyObfuscation = CryptoUtil.unmask(applicationKeyBytes,
                    CryptoUtil.hexToBytes(applicationKeyBytes2));
            applicationKey = (keyObfuscation.getReturnCode() == 0) ? new String(
                keyObfuscation.getOutput()) : "";
            // The counter mode transforms both ways, as the fields' transformCrypto does.
            keysBytes = AbstractKeyManager.getInstance().internalEncrypt(keysBytesCiphered, applicationKey,
                    (byte) 3, true);
        }

        String keys = new String(keysBytes);
        // String.split drops trailing empty fields. A record whose last fields are empty therefore
        // has fewer than 14 parts and gets key type 0. Fields 2 to 7 must be present, or the
        // indexing below throws.
        String[] arKeys = keys.split("\\|");

        TransactionResult session = new TransactionResult();
        // For example, with 14 fields and "3" as the last one, the type is 3, and both encrypted
        // entries are decrypted with key type 3.
        int type = arKeys.length >= 14 ? Integer.parseInt(arKeys[13]) : 0;
        session.setCode(type);

        byte[] cPrivateKey  = decryptEntry(arKeys, 0, session.getCode());
        session.setResponse(cPrivateKey );

        byte[] cipheredRsaKey = decryptEntry(arKeys, 1, session.getCode());
        session.setRequest(cipheredRsaKey);

        // A timestamp that is not numeric throws NumberFormatException. Boolean.valueOf gives
        // false for anything other than "true", ignoring case.
        session.setTimestamp(Long.valueOf(arKeys[2]));
        session.setErrorMessage(arKeys[3]);
        session.setLabel(arKeys[4]);
        session.setStatus(arKeys[5]);
        session.setSuccess(Boolean.valueOf(arKeys[6]));
        session.setSummary(arKeys[7]);

        return session;
    }

    @Override
    protected String readLegacyString() throws IOException {
        if (fileExists("dms")) {
            return readFile("dms");
        } else {
            return null;
        }
    }

    @Override
    protected int getIterationCount() {
        return 320;
    }
}
