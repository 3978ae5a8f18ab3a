package server;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.DESParameters;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the activation server, which cannot be reached here: for a token serial number it
 * hands out the activation data that the token engine reads (the static vector, in the short
 * format that com.cyvevex.digipass.sdk.models.ModelFactory describes) and the activation code the
 * user types. Everything is computed from the master key handed to it: one static vector for all
 * serial numbers (its static key an HMAC under the master key, its serial number a placeholder
 * that the typed one replaces), as a profile holds it; for each serial number the key half is an
 * HMAC of that serial number, and the activation code is the block that the engine turns into it.
 * <p>
 * The tokens it issues ask for a 4- to 8-digit password (checked by hash, weak ones refused, 3
 * wrong tries allowed) and hold two time-based applications with a 30-second step: 1 gives a
 * 6-digit one-time password, 2 an 8-digit response plus a check digit over two data fields (the
 * first 4 to 8, the second up to 16 hexadecimal characters).
 */
public final class ActivationServer {

    /** The serial number field of the static vector, replaced by the one the user types. */
    private static final byte[] SERIAL_PLACEHOLDER = "0000000000".getBytes(StandardCharsets.US_ASCII);

    private final byte[] masterKey;

    /**
     * @param masterKey the key from which every token's keys are derived
     */
    public ActivationServer(byte[] masterKey) {
        this.masterKey = masterKey.clone();
    }

    /**
     * The activation data of one token.
     */
    public static final class Activation {
        /** The static vector, as hexadecimal text. */
        public final String staticVector;
        /** The activation code: 20 decimal digits. */
        public final String activationCode;

        Activation(String staticVector, String activationCode) {
            this.staticVector = staticVector;
            this.activationCode = activationCode;
        }
    }

    /**
     * Computes the activation data of a token: the static vector is the same for every serial number.
     * @param serial the serial number, 10 characters of which the last 7 are digits
     * @return the static vector and activation code
     */
    public Activation activate(String serial) {
        return activate(serial, SERIAL_PLACEHOLDER, null);
    }

    /**
     * Computes the activation data that an online activation receives (XFAD), as the app and the
     * engine read it: the static vector (that of the profile but for its serial number's first
     * three characters and its static key), the serial number's seven digits each after a filler
     * character, and the 20-digit activation code. When the app sent a nonce, or the user has an activation password, the static key and
     * the code are protected with the key that the engine derives from them (the first 16 bytes of
     * the SHA-1 hash of the nonce followed by the password, as a Triple DES key).
     * @param serial the serial number
     * @param nonce the nonce that the app sent, or null
     * @param activationPassword the activation password that the user was given, or null
     * @return the activation data, 146 characters
     */
    public String xfad(String serial, String nonce, String activationPassword) {
        byte[] secret = null;
        byte[] keyText = ((nonce != null ? nonce : "") + (activationPassword != null ? activationPassword : ""))
                .getBytes(StandardCharsets.US_ASCII);
        if (keyText.length > 0) {
            SHA1Digest digest = new SHA1Digest();
            digest.update(keyText, 0, keyText.length);
            byte[] hash = new byte[20];
            digest.doFinal(hash, 0);
            secret = new byte[16];
            System.arraycopy(hash, 0, secret, 0, 16);
        }
        byte[] vectorSerial = SERIAL_PLACEHOLDER.clone();
        System.arraycopy(serial.getBytes(StandardCharsets.US_ASCII), 0, vectorSerial, 0, 3);
        Activation activation = activate(serial, vectorSerial, secret);
        StringBuilder xfad = new StringBuilder(activation.staticVector);
        for (char digit : serial.substring(3).toCharArray()) {
            xfad.append(String.format("%02X", (int) digit));
        }
        return xfad.append(activation.activationCode).toString();
    }

    /**
     * Computes the static vector, with this serial number field, and the activation code of a
     * token, each protected with the secret when there is one.
     */
    private Activation activate(String serial, byte[] vectorSerial, byte[] secret) {
        byte[] staticKey = derive("static key", "", 16);
        byte[] keyHalf = derive("key half", serial, 8);
        DESParameters.setOddParity(keyHalf);

        ByteArrayOutputStream vector = new ByteArrayOutputStream();
        vector.write(2);                        // applications
        vector.write(7);                        // short format
        vector.write(0);
        vector.write(52);                       // length after byte 3
        vector.write(vectorSerial, 0, 10);
        // The engine encrypts the static key of the vector with the secret.
        vector.write(secret != null ? decrypt(secret, staticKey) : staticKey, 0, 16);
        // Password required, weak ones refused; the codes carry no check digit, which the online
        // activation data has no room for.
        vector.write(0x04 | 0x08);
        vector.write(2);                        // password checked by hash
        vector.write(2);                        // stretching: 10 rounds times 10^2
        vector.write(3);                        // password tries
        vector.write(3);                        // activation code tries
        vector.write(0);                        // a lock-out wipes the keys
        vector.write(10);                       // rounds
        vector.write(4);                        // minimum password length
        vector.write(8);                        // maximum password length
        vector.write(new byte[] {1, 0x15, 6, 30, 0}, 0, 5);
        vector.write(new byte[] {2, 0x35, 8, 30, 2, 4, 8, 0, 16}, 0, 9);
        while (vector.size() < 56) {
            vector.write(0);
        }

        // The engine encrypts the code's block with the static key (Triple DES, CBC, IV folded
        // from the serial number): the block is the key half decrypted the same way.
        byte[] block = decrypt(staticKey, serial, keyHalf);
        // The engine encrypts the code's block with the secret first.
        if (secret != null) {
            block = decrypt(secret, block);
        }
        StringBuilder code = new StringBuilder(new BigInteger(1, block).toString());
        while (code.length() < 20) {
            code.insert(0, '0');
        }
        return new Activation(toHex(vector.toByteArray()), code.toString());
    }

    /**
     * Triple DES decryption in ECB mode over whole 8-byte blocks.
     */
    private static byte[] decrypt(byte[] key, byte[] data) {
        DESedeEngine engine = new DESedeEngine();
        engine.init(false, new KeyParameter(key));
        byte[] output = new byte[data.length];
        for (int offset = 0; offset < data.length; offset += 8) {
            engine.processBlock(data, offset, output, offset);
        }
        return output;
    }

    /**
     * The key that a token's applications compute their responses with, once activated with its
     * activation code: the key half of its serial number, then the code's block decrypted as the
     * key half was (its parity set), as the engine derives a second half from a code of one block.
     */
    public byte[] tokenKey(String serial) {
        byte[] keyHalf = derive("key half", serial, 8);
        DESParameters.setOddParity(keyHalf);
        byte[] staticKey = derive("static key", "", 16);
        byte[] secondHalf = decrypt(staticKey, serial, decrypt(staticKey, serial, keyHalf));
        DESParameters.setOddParity(secondHalf);
        byte[] key = new byte[16];
        System.arraycopy(keyHalf, 0, key, 0, 8);
        System.arraycopy(secondHalf, 0, key, 8, 8);
        return key;
    }

    /**
     * Decrypts one block with the static key (Triple DES, CBC, IV folded from the serial number).
     */
    private static byte[] decrypt(byte[] staticKey, String serial, byte[] data) {
        byte[] serialBytes = serial.getBytes(StandardCharsets.US_ASCII);
        byte[] iv = {serialBytes[0], serialBytes[1], serialBytes[2], (byte) (serialBytes[3] + serialBytes[4]),
                (byte) (serialBytes[5] + serialBytes[6]), (byte) (serialBytes[7] + serialBytes[8]), serialBytes[8],
                serialBytes[9]};
        DESedeEngine engine = new DESedeEngine();
        engine.init(false, new KeyParameter(staticKey));
        byte[] block = new byte[8];
        engine.processBlock(data, 0, block, 0);
        for (int i = 0; i < 8; i++) {
            block[i] ^= iv[i];
        }
        return block;
    }

    private byte[] derive(String label, String serial, int length) {
        HMac mac = new HMac(new SHA256Digest());
        mac.init(new KeyParameter(masterKey));
        byte[] input = (label + serial).getBytes(StandardCharsets.US_ASCII);
        mac.update(input, 0, input.length);
        byte[] output = new byte[mac.getMacSize()];
        mac.doFinal(output, 0);
        byte[] key = new byte[length];
        System.arraycopy(output, 0, key, 0, length);
        return key;
    }

    /**
     * The Luhn check digit of decimal digits.
     */
    static char luhnDigit(String digits) {
        int sum = 0;
        boolean doubled = true;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int value = digits.charAt(i) - '0';
            if (doubled) {
                value *= 2;
                if (value > 9) {
                    value -= 9;
                }
            }
            sum += value;
            doubled = !doubled;
        }
        return (char) ('0' + (10 - sum % 10) % 10);
    }

    private static String toHex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
