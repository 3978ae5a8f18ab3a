package com.cyvevex.digipass.sdk.utils.securestorage;

import android.content.Context;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoResult;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A named store of string and byte values, kept encrypted in the app's private files.
 * <p>
 * The file holds a random salt, a random nonce and the values sealed with AES-GCM under a key
 * stretched from the password with PBKDF2 (HMAC-SHA-256, the given iteration count), so a wrong
 * password or an altered file is refused when the store is opened.
 * <p>
 * Error codes: -4301 no name, -4302 no password, -4303 iteration count below 1, -4304 no context,
 * -4305 wrong password or damaged file, -4306 the file can't be read or written, -4307 no key,
 * -4308 the value under the key is not a string.
 */
public final class SecureStore {

    private static final int SALT_LENGTH = 16;
    private static final int NONCE_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final byte TYPE_STRING = 0;
    private static final byte TYPE_BYTES = 1;

    private final String name;
    private final Map<String, Object> values;

    private SecureStore(String name, Map<String, Object> values) {
        this.name = name;
        this.values = values;
    }

    /**
     * Opens the store of this name with its password; a store that was never saved opens empty.
     */
    public static SecureStore open(String name, String password, int iterations, Context context)
            throws SecureStorageSDKException {
        check(name, password, iterations, context);
        File file = fileOf(name, context);
        if (!file.exists()) {
            return new SecureStore(name, new HashMap<String, Object>());
        }
        byte[] content;
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n = in.read(chunk); n != -1; n = in.read(chunk)) {
                buffer.write(chunk, 0, n);
            }
            content = buffer.toByteArray();
        } catch (IOException e) {
            throw new SecureStorageSDKException(-4306, e);
        }
        if (content.length < SALT_LENGTH + NONCE_LENGTH) {
            throw new SecureStorageSDKException(-4305);
        }
        byte[] salt = copy(content, 0, SALT_LENGTH);
        byte[] nonce = copy(content, SALT_LENGTH, NONCE_LENGTH);
        byte[] sealed = copy(content, SALT_LENGTH + NONCE_LENGTH, content.length - SALT_LENGTH - NONCE_LENGTH);
        byte[] plain;
        try {
            plain = cipher(Cipher.DECRYPT_MODE, password, iterations, salt, nonce).doFinal(sealed);
        } catch (GeneralSecurityException e) {
            throw new SecureStorageSDKException(-4305, e);
        }
        try {
            return new SecureStore(name, readValues(plain));
        } catch (IOException e) {
            throw new SecureStorageSDKException(-4305, e);
        } finally {
            CryptoUtil.wipe(plain);
        }
    }

    /**
     * Deletes the store of this name; a store that doesn't exist is left as it is.
     */
    public static void delete(String name, Context context) throws SecureStorageSDKException {
        if (name == null || name.isEmpty()) {
            throw new SecureStorageSDKException(-4301);
        }
        if (context == null) {
            throw new SecureStorageSDKException(-4304);
        }
        File file = fileOf(name, context);
        if (file.exists() && !file.delete()) {
            throw new SecureStorageSDKException(-4306);
        }
    }

    /**
     * Writes the values to the store's file, sealed under this password with a fresh salt and
     * nonce.
     */
    public void save(String password, int iterations, Context context) throws SecureStorageSDKException {
        check(name, password, iterations, context);
        byte[] salt = CryptoUtil.randomBytes(SALT_LENGTH).getOutput();
        byte[] nonce = CryptoUtil.randomBytes(NONCE_LENGTH).getOutput();
        byte[] plain = null;
        try (FileOutputStream out = new FileOutputStream(fileOf(name, context))) {
            plain = writeValues();
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, password, iterations, salt, nonce).doFinal(plain);
            out.write(salt);
            out.write(nonce);
            out.write(sealed);
        } catch (GeneralSecurityException | IOException e) {
            throw new SecureStorageSDKException(-4306, e);
        } finally {
            CryptoUtil.wipe(plain);
        }
    }

    /**
     * Returns a copy of every value by key: strings as String, bytes as byte[].
     */
    public synchronized Map<String, Object> getAll() throws SecureStorageSDKException {
        return new HashMap<>(values);
    }

    /**
     * Returns the string under the key, or null when there is none.
     */
    public synchronized String getString(String key) throws SecureStorageSDKException {
        Object value = values.get(checkKey(key));
        if (value != null && !(value instanceof String)) {
            throw new SecureStorageSDKException(-4308);
        }
        return (String) value;
    }

    /**
     * Puts bytes under the key, replacing what was there.
     */
    public synchronized void putBytes(String key, byte[] value) throws SecureStorageSDKException {
        values.put(checkKey(key), value.clone());
    }

    /**
     * Puts a string under the key, replacing what was there.
     */
    public synchronized void putString(String key, String value) throws SecureStorageSDKException {
        values.put(checkKey(key), value);
    }

    /**
     * Removes the value under the key, if any.
     */
    public synchronized void remove(String key) throws SecureStorageSDKException {
        values.remove(checkKey(key));
    }

    private static void check(String name, String password, int iterations, Context context)
            throws SecureStorageSDKException {
        if (name == null || name.isEmpty()) {
            throw new SecureStorageSDKException(-4301);
        }
        if (password == null || password.isEmpty()) {
            throw new SecureStorageSDKException(-4302);
        }
        if (iterations < 1) {
            throw new SecureStorageSDKException(-4303);
        }
        if (context == null) {
            throw new SecureStorageSDKException(-4304);
        }
    }

    private static String checkKey(String key) throws SecureStorageSDKException {
        if (key == null) {
            throw new SecureStorageSDKException(-4307);
        }
        return key;
    }

    private static File fileOf(String name, Context context) {
        return new File(context.getFilesDir(), name + ".sst");
    }

    private static byte[] copy(byte[] data, int offset, int length) {
        byte[] part = new byte[length];
        System.arraycopy(data, offset, part, 0, length);
        return part;
    }

    /**
     * An AES-GCM cipher keyed with the password stretched over the salt.
     */
    private static Cipher cipher(int mode, String password, int iterations, byte[] salt, byte[] nonce)
            throws GeneralSecurityException {
        CryptoResult key = CryptoUtil.stretchKey((byte) 3, password.getBytes(StandardCharsets.UTF_8), salt, iterations, 32);
        if (key.getReturnCode() != 0) {
            throw new GeneralSecurityException("Key stretching failed: " + key.getReturnCode());
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key.getOutput(), "AES"), new GCMParameterSpec(TAG_BITS, nonce));
        CryptoUtil.wipe(key.getOutput());
        return cipher;
    }

    private synchronized byte[] writeValues() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeInt(values.size());
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            out.writeUTF(entry.getKey());
            byte[] value;
            if (entry.getValue() instanceof String) {
                out.writeByte(TYPE_STRING);
                value = ((String) entry.getValue()).getBytes(StandardCharsets.UTF_8);
            } else {
                out.writeByte(TYPE_BYTES);
                value = (byte[]) entry.getValue();
            }
            out.writeInt(value.length);
            out.write(value);
        }
        out.flush();
        return buffer.toByteArray();
    }

    private static Map<String, Object> readValues(byte[] plain) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
        Map<String, Object> values = new HashMap<>();
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            byte type = in.readByte();
            byte[] value = new byte[in.readInt()];
            in.readFully(value);
            values.put(key, type == TYPE_STRING ? new String(value, StandardCharsets.UTF_8) : value);
        }
        return values;
    }
}
