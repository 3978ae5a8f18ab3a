package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.models.ActivationInfo;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import app.sdk.result.DeviceInfo;

import java.util.Arrays;

/**
 * Reads the messages that reach the device (activation, deactivation and transaction messages
 * from an image code, a push or the server), in the layout that {@link CipherHelper} describes.
 */
public final class MessageDecoder {

    /**
     * 3 bytes of kind, subType and flags, 10 of serial number, 8 of nonce and 8 of signature.
     */
    private static final int HEADER = 29;

    private MessageDecoder() {
    }

    /**
     * Reads a message.
     * @param message the message, as hexadecimal text
     * @return the message's fields (owner holds the message itself), or -4068 for no message,
     *         -4069 for one that is not well formed or whose check does not match
     */
    public static DeviceInfo decode(String message) {
        if (CryptoUtil.isNullOrEmpty(message)) {
            return new DeviceInfo(-4068, null);
        }
        // At least the header and the 4-byte check, 66 characters; the model may be empty. An odd
        // length cannot form whole bytes.
        if (!CryptoUtil.isHexString(message) || message.length() % 2 != 0 || message.length() < 2 * (HEADER + 4)) {
            return new DeviceInfo(-4069, null);
        }
        byte[] bytes = CryptoUtil.hexToBytes(message);
        byte[] body = Arrays.copyOf(bytes, bytes.length - 4);
        byte[] digest = CryptoUtil.hash((byte) 3, body).getOutput();
        // The 4-byte SHA-256 prefix only detects damage; the keyed check of the message is the
        // signature, verified separately.
        if (!Arrays.equals(Arrays.copyOf(digest, 4), Arrays.copyOfRange(bytes, bytes.length - 4, bytes.length))) {
            return new DeviceInfo(-4069, null);
        }
        ActivationInfo info = new ActivationInfo();
        info.kind = bytes[0];
        info.subType = bytes[1];
        info.flags = bytes[2];
        // Only a flags value of exactly 1 marks the model as encrypted.
        info.active = info.flags == 1;
        info.name = new String(bytes, 3, 10).trim();
        info.serial = CryptoUtil.bytesToHex(Arrays.copyOfRange(bytes, 13, 21));
        info.version = CryptoUtil.bytesToHex(Arrays.copyOfRange(bytes, 21, HEADER));
        // The model is taken from the body, so the trailing check is never part of it.
        info.model = CryptoUtil.bytesToHex(Arrays.copyOfRange(body, HEADER, body.length));
        info.owner = message.toUpperCase();
        return new DeviceInfo(0, info);
    }
}
