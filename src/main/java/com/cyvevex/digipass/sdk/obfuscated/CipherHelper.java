package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.models.ActivationInfo;
import com.cyvevex.digipass.sdk.models.SdkException;
import com.cyvevex.digipass.sdk.models.SessionState;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;

import java.io.ByteArrayOutputStream;

/**
 * Key derivation and the message cryptography of multi-device activation.
 * <p>
 * A message (the hexadecimal text in {@link ActivationInfo#owner}) is: kind, subType, flags (1
 * when the model is encrypted), the 10-character serial number (name), the 8-byte nonce (serial),
 * the 8-byte signature (version), the model bytes, and the first 4 bytes of the SHA-256 of all
 * that. The model of an encrypted message is AES-CTR encrypted under the nonce; the signature is
 * an AES CBC-MAC over kind, subType, flags, serial number, nonce and model.
 */
final class CipherHelper {

    /**
     * Changing this changes every derived key, so session keys already protected could no longer
     * be unwrapped.
     */
    private static final int PASSWORD_ROUNDS = 1000;

    private CipherHelper() {
    }

    /**
     * XORs a patch over the start of a static vector, in place; a null patch changes nothing.
     */
    static void applyPatch(byte[] vector, byte[] patch) {
        if (patch != null) {
            // Only the bytes both arrays have are patched; a longer patch's tail is ignored.
            for (int i = 0; i < patch.length && i < vector.length; i++) {
                vector[i] ^= patch[i];
            }
        }
    }

    /**
     * Encrypts or decrypts with AES.
     * @param encrypt true to encrypt
     * @param mode 1 ECB, 2 CBC (zero IV)
     */
    static byte[] transform(boolean encrypt, byte[] key, byte[] data, byte mode) {
        return (encrypt ? CryptoUtil.encrypt((byte) 3, mode, key, null, data)
                : CryptoUtil.decrypt((byte) 3, mode, key, null, data)).getOutput();
    }

    /**
     * Derives a 16-byte key from a secret and a label or salt: the head of SHA-256(secret,
     * label).
     */
    static byte[] combine(byte[] secret, byte[] label) {
        byte[] input = new byte[secret.length + label.length];
        System.arraycopy(secret, 0, input, 0, secret.length);
        // The order is secret then label; swapping them gives another key. Example: a 16-byte
        // secret and an 8-byte label make a 24-byte input.
        System.arraycopy(label, 0, input, secret.length, label.length);
        byte[] digest = CryptoUtil.hash((byte) 3, input).getOutput();
        byte[] key = DigitCodec.copyRange(digest, 0, 16);
        // The full input and digest are wiped so that only the 16-byte key remains.
        CryptoUtil.wipe(input);
        CryptoUtil.wipe(digest);
        return key;
    }

    /**
     * Derives the key that protects the session key from the password: PBKDF2-HMAC-SHA-256 salted
     * with the token's static key.
     */
    static byte[] deriveTokenKey(SessionState session, String password) {
        // getBytes uses the platform's default charset, so a password with non-ASCII characters
        // derives the same key only under the same default.
        return CryptoUtil.stretchKey((byte) 3, password.getBytes(), session.counters.key, PASSWORD_ROUNDS, 16)
                .getOutput();
    }

    /**
     * Returns the extra key, unwrapped with the password.
     */
    static byte[] unwrapExtraKey(SessionState session, String password) {
        return unwrap(session, password, session.settings.wrappedExtraKey);
    }

    /**
     * Returns the session key, unwrapped with the password.
     */
    static byte[] unwrapSessionKey(SessionState session, String password) {
        return unwrap(session, password, session.settings.protectedKey);
    }

    private static byte[] unwrap(SessionState session, String password, byte[] wrapped) {
        byte[] key = deriveTokenKey(session, password);
        byte[] plain = transform(false, key, wrapped, (byte) 2);
        // The derived key is wiped at once; only the unwrapped bytes are returned.
        CryptoUtil.wipe(key);
        return plain;
    }

    /**
     * Encodes a message with its check.
     * @return the message as hexadecimal text
     */
    static String encodeMessage(ActivationInfo info) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] signed = signedPart(info);
        // 21 bytes are kind, subType and flags (3), the serial number (10) and the nonce (8). The
        // signature goes between the nonce and the model, at the offsets MessageDecoder reads.
        out.write(signed, 0, 21);
        // Without a signature, 8 zero bytes hold its place.
        byte[] signature = info.version == null ? new byte[8] : CryptoUtil.hexToBytes(info.version);
        out.write(signature, 0, 8);
        out.write(signed, 21, signed.length - 21);
        byte[] body = out.toByteArray();
        // The stream still holds the body, so the result is the body followed by the first 4 bytes
        // of its SHA-256.
        out.write(CryptoUtil.hash((byte) 3, body).getOutput(), 0, 4);
        return CryptoUtil.bytesToHex(out.toByteArray());
    }

    /**
     * Encrypts or decrypts a message's model (AES-CTR under the nonce).
     * @return the new model, as hexadecimal text
     */
    static String cipherModel(boolean encrypt, ActivationInfo info, byte[] key) {
        byte[] iv = new byte[16];
        // The IV is the 8-byte nonce followed by 8 zero bytes. The nonce must decode to at least 8
        // bytes, or the copy throws.
        System.arraycopy(CryptoUtil.hexToBytes(info.serial), 0, iv, 0, 8);
        byte[] model = CryptoUtil.hexToBytes(info.model);
        byte[] output = (encrypt ? CryptoUtil.encrypt((byte) 3, (byte) 3, key, iv, model)
                : CryptoUtil.decrypt((byte) 3, (byte) 3, key, iv, model)).getOutput();
        String text = CryptoUtil.bytesToHex(output);
        CryptoUtil.wipe(model);
        CryptoUtil.wipe(output);
        return text;
    }

    /**
     * Computes a message's signature.
     * @return the first 8 bytes of the MAC, as hexadecimal text
     */
    static String computeSignature(ActivationInfo info, byte[] key) {
        // signedPart leaves out the signature and the check, so the signature can be computed
        // before it is placed.
        byte[] mac = CryptoUtil.generateMac((byte) 3, (byte) 1, key, null, signedPart(info)).getOutput();
        return CryptoUtil.bytesToHex(DigitCodec.copyRange(mac, 0, 8));
    }

    /**
     * Checks a received message's signature before its model is decrypted.
     * @throws SdkException -4071 when the signature does not match
     */
    static void checkSignature(ActivationInfo info, byte[] key) throws SdkException {
        // A message without a signature never matches. Case is ignored, so hexadecimal text in
        // either case compares equal.
        if (info.version == null || !info.version.equalsIgnoreCase(computeSignature(info, key))) {
            throw new SdkException(-4071);
        }
    }

    /**
     * Kind, subType, flags, serial number, nonce and model.
     */
    private static byte[] signedPart(ActivationInfo info) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(info.kind);
        out.write(info.subType);
        out.write(info.flags);
        byte[] name = info.name.getBytes();
        // The serial number is cut or padded with zero bytes to 10. String.trim drops those zeros
        // again on decoding.
        for (int i = 0; i < 10; i++) {
            out.write(i < name.length ? name[i] : 0);
        }
        byte[] nonce = CryptoUtil.hexToBytes(info.serial);
        out.write(nonce, 0, 8);
        byte[] model = CryptoUtil.hexToBytes(info.model);
        out.write(model, 0, model.length);
        return out.toByteArray();
    }
}
