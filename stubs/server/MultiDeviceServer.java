package server;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stands in for the multi-device activation server, which cannot be reached here: it issues the
 * licence activation message of a token (the image code the user scans), answers the instance
 * activation with the message that gives the token its keys, and computes the token's one-time
 * passwords, in the message formats that the token engine reads (com.cyvevex.digipass.sdk.obfuscated:
 * MessageDecoder, CipherHelper, DigipassProtocol, SignatureEngine).
 * <p>
 * Its tokens share one static vector: the activation server's (ActivationServer, same master key)
 * marked as a multi-device token, whose licence state is not taken from the table cipher. The key
 * that protects that state is the one the app's engine assembles from its key parts A-D: all zero in
 * this build, so the stand-in uses zeros too. Each token's session, token and extra keys and its
 * licence nonce are derived from the master key and the serial number.
 * <p>
 * Message: kind, subType, flags, serial number (10 characters), nonce (8 bytes), signature (8
 * bytes), model, then the first 4 bytes of the SHA-256 of all that, as hexadecimal text.
 */
public final class MultiDeviceServer {

    /** The key of the licence state: the engine's key parts A-D, zero in this build. */
    private static final byte[] STATE_KEY = new byte[16];

    /** The application that the one-time passwords come from, and the licence's own one. */
    private static final int OTP_APPLICATION = 1, LICENCE_APPLICATION = 100;

    private final byte[] masterKey;
    private final byte[] staticVector;

    /**
     * @param masterKey the key from which the tokens' keys are derived
     */
    public MultiDeviceServer(byte[] masterKey) {
        this.masterKey = masterKey.clone();
        // A third application answers the secure-channel messages: 8 digits over four data fields of
        // up to 16 characters (the message's SHA-256), flagged for the secure channel.
        staticVector = Arrays.copyOf(fromHex(new ActivationServer(masterKey).activate("0000000000").staticVector), 66);
        staticVector[0] = 3;
        staticVector[3] = 62;
        System.arraycopy(new byte[] {3, 0x15, 8, 30, 4, 0, 16, 0, 16, 0, 16, 0, 16}, 0, staticVector, 53, 13);
        staticVector[30] |= 0x01;
    }

    /** The static vector of the tokens, as hexadecimal text (a profile's Activations@staticVector). */
    public String staticVector() {
        return toHex(staticVector);
    }

    /**
     * The licence activation message of a token: its session key under the key that the static
     * vector and the serial number give, and the key's check.
     * @param serial the serial number, 10 characters
     */
    public String licenceMessage(String serial) {
        byte[] sessionKey = derive("session key", serial);
        byte[] stateKey = sha256(aes(STATE_KEY, Arrays.copyOfRange(staticVector, 14, 30)),
                serial.getBytes(StandardCharsets.US_ASCII));
        byte[] model = new byte[39];
        System.arraycopy(aes(Arrays.copyOf(stateKey, 16), sessionKey), 0, model, 17, 16);
        System.arraycopy(aes(sessionKey, new byte[16]), 0, model, 36, 3);
        return encode(0, 0, 0, serial, licenceNonce(serial), new byte[8], model);
    }

    /**
     * The instance activation message of a token whose licence the device activated: the token and
     * extra keys under the session key, the check of the session key salted with the static
     * vector, encrypted and signed with keys derived from the session key.
     * @param serial the serial number
     * @param deviceCode the code that the device computed with the session key over the licence
     *        nonce
     * @return the message, or null when the device code is not the token's
     */
    public String instanceMessage(String serial, String deviceCode) {
        byte[] sessionKey = derive("session key", serial);
        byte[] nonce = toHex(licenceNonce(serial)).getBytes(StandardCharsets.US_ASCII);
        if (!digits(mac(sessionKey, concat(new byte[] {(byte) LICENCE_APPLICATION}, nonce)), 8).equals(deviceCode)) {
            return null;
        }
        byte[] model = new byte[39];
        System.arraycopy(sha256(sessionKey, staticVector), 0, model, 1, 4);
        model[5] = 1;
        System.arraycopy(aes(sessionKey, derive("token key", serial)), 0, model, 6, 16);
        model[22] = 2;
        System.arraycopy(aes(sessionKey, extraKey(serial)), 0, model, 23, 16);
        return protect(1, serial, Arrays.copyOf(derive("instance nonce", serial + deviceCode), 8), model, sessionKey,
                0xD0, 0xE0);
    }

    /**
     * A message for an activated token, protected as the engine reads messages with the extra key
     * (secure-channel and other messages after the activation): its model encrypted and signed
     * with keys derived from the token's extra key.
     * @param serial the serial number
     * @param subType the message's kind of content
     * @param model the content
     */
    public String message(String serial, int subType, byte[] model) {
        byte[] nonce = Arrays.copyOf(derive("message nonce", serial + toHex(model)), 8);
        return protect(subType, serial, nonce, model, extraKey(serial), 0xD1, 0xE1);
    }

    /** The key of a token's applications, which its instance activation gives it. */
    public byte[] tokenKey(String serial) {
        return derive("token key", serial);
    }

    /** The extra key of a token, which its instance activation gives it. */
    public byte[] extraKey(String serial) {
        return derive("extra key", serial);
    }

    /**
     * The one-time password of a token (application 1: 6 digits, 30-second time step).
     * @param serial the serial number
     * @param seconds the time, in seconds since 1970
     */
    public String otp(String serial, long seconds) {
        byte[] data = new byte[9];
        data[0] = OTP_APPLICATION;
        for (int i = 0; i < 8; i++) {
            data[8 - i] = (byte) ((seconds / 30) >>> (8 * i));
        }
        return digits(mac(derive("token key", serial), data), 6);
    }

    private byte[] licenceNonce(String serial) {
        return Arrays.copyOf(derive("licence nonce", serial), 8);
    }

    /**
     * Encrypts a model (AES-CTR under the nonce) and signs the message (CBC-MAC), each with a key
     * labelled from the given key.
     */
    private static String protect(int subType, String serial, byte[] nonce, byte[] model, byte[] key, int signLabel,
            int modelLabel) {
        SICBlockCipher ctr = new SICBlockCipher(AESEngine.newInstance());
        ctr.init(true, new ParametersWithIV(new KeyParameter(Arrays.copyOf(sha256(key, new byte[] {(byte) modelLabel}), 16)),
                Arrays.copyOf(nonce, 16)));
        byte[] encrypted = new byte[model.length];
        ctr.processBytes(model, 0, model.length, encrypted, 0);
        byte[] signed = concat(new byte[] {0, (byte) subType, 1}, serial.getBytes(StandardCharsets.US_ASCII), nonce, encrypted);
        byte[] signature = Arrays.copyOf(mac(Arrays.copyOf(sha256(key, new byte[] {(byte) signLabel}), 16), signed), 8);
        return encode(0, subType, 1, serial, nonce, signature, encrypted);
    }

    private static String encode(int kind, int subType, int flags, String serial, byte[] nonce, byte[] signature,
            byte[] model) {
        byte[] body = concat(new byte[] {(byte) kind, (byte) subType, (byte) flags},
                serial.getBytes(StandardCharsets.US_ASCII), nonce, signature, model);
        return toHex(concat(body, Arrays.copyOf(sha256(body), 4)));
    }

    /**
     * Reads 8 MAC bytes from the offset that its last byte's low 3 bits give, as a positive number,
     * and keeps its last digits.
     */
    private static String digits(byte[] mac, int count) {
        int offset = mac[mac.length - 1] & 0x07;
        long value = 0;
        for (int i = offset; i < offset + 8; i++) {
            value = (value << 8) | (mac[i] & 0xFF);
        }
        String text = String.format("%0" + count + "d", value & Long.MAX_VALUE);
        return text.substring(text.length() - count);
    }

    private byte[] derive(String label, String serial) {
        HMac hmac = new HMac(new SHA256Digest());
        hmac.init(new KeyParameter(masterKey));
        byte[] input = (label + serial).getBytes(StandardCharsets.US_ASCII);
        hmac.update(input, 0, input.length);
        byte[] output = new byte[hmac.getMacSize()];
        hmac.doFinal(output, 0);
        return Arrays.copyOf(output, 16);
    }

    /** AES CBC-MAC, zero IV, data zero-padded. */
    private static byte[] mac(byte[] key, byte[] data) {
        CBCBlockCipherMac mac = new CBCBlockCipherMac(AESEngine.newInstance(), 128);
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] output = new byte[16];
        mac.doFinal(output, 0);
        return output;
    }

    /** AES encryption of one block. */
    private static byte[] aes(byte[] key, byte[] block) {
        BlockCipher engine = AESEngine.newInstance();
        engine.init(true, new KeyParameter(key));
        byte[] output = new byte[16];
        engine.processBlock(block, 0, output, 0);
        return output;
    }

    private static byte[] sha256(byte[]... parts) {
        SHA256Digest digest = new SHA256Digest();
        for (byte[] part : parts) {
            digest.update(part, 0, part.length);
        }
        byte[] output = new byte[32];
        digest.doFinal(output, 0);
        return output;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * Prints the licence message (the text of the image code to scan) of each serial number given,
     * for the master key of the server that StandInServer's main starts.
     */
    public static void main(String[] serials) {
        MultiDeviceServer server = new MultiDeviceServer("stand-in master key".getBytes(StandardCharsets.US_ASCII));
        for (String serial : serials) {
            System.out.println(serial + " " + server.licenceMessage(serial));
        }
    }

    private static String toHex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static byte[] fromHex(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
