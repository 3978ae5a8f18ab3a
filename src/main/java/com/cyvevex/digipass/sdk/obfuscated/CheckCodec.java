package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;

/**
 * Checks of keys, check digits and activation messages.
 */
final class CheckCodec {

    private CheckCodec() {
    }

    /**
     * Checks a key given in place of a password: it must hold exactly 16 bytes.
     * @return 0, or -4086 for no key, -4087 for another length
     */
    static int check(byte[] key) {
        if (CryptoUtil.isEmpty(key)) {
            return -4086;
        }
        return key.length == 16 ? 0 : -4087;
    }

    /**
     * Checks a derivation key: its first 16 bytes are used, so it must hold at least 16.
     * @return 0, or -4086 for no key, -4087 for a shorter one
     */
    static int checkKeyBytes(byte[] key) {
        if (CryptoUtil.isEmpty(key)) {
            return -4086;
        }
        return key.length >= 16 ? 0 : -4087;
    }

    /**
     * Computes the Luhn mod N check digit of digits (N is 10 or 16): from the right, every other
     * digit starting with the last is doubled, and the check digit brings the sum to a multiple
     * of N. A character that is not a digit of the base counts as its base-36 value modulo N.
     * @param data the digits, as characters
     * @param length the number of characters used
     * @param decimal true for base 10, false for base 16
     * @return the check digit character ('0' to '9', 'A' to 'F')
     */
    static int computeCheckDigit(byte[] data, int length, boolean decimal) {
        int radix = decimal ? 10 : 16;
        int sum = 0;
        boolean doubled = true;
        for (int i = length - 1; i >= 0; i--) {
            // Character.digit gives -1 for a character that is not alphanumeric, and that counts
            // as 0. A letter beyond the base wraps: 'G' (16) counts 0 in base 16 and 6 in base 10.
            int value = Math.max(Character.digit((char) data[i], 36), 0) % radix;
            if (doubled) {
                value *= 2;
                // Folds a doubled value back into one digit: 8 doubled in base 10 is 16, giving 1
                // + 6 = 7; F doubled in base 16 is 30, giving 1 + 14 = 15.
                value = value / radix + value % radix;
            }
            sum += value;
            doubled = !doubled;
        }
        // The outer modulo turns a sum that is already a multiple of the radix into '0' instead of
        // the radix itself, which forDigit cannot encode. forDigit gives lower-case letters, hence
        // the upper-casing. Example: "7992739871" sums to 67, so the digit is '3'.
        return Character.toUpperCase(Character.forDigit((radix - sum % radix) % radix, radix));
    }

    /**
     * Checks that an activation message is hexadecimal and holds at least its static vector.
     * @return 0, or -4017 for no message, -4019 for a non-hexadecimal one, -4018 for one too short
     */
    static int checkMessage(String message) {
        if (message == null) {
            return -4017;
        }
        if (!CryptoUtil.isHexString(message)) {
            return -4019;
        }
        // The 8-character test must come first: vectorLength reads the 4th character and the first
        // 8 characters.
        if (message.length() < 8 || message.length() < 2 * vectorLength(message)) {
            return -4018;
        }
        return 0;
    }

    /**
     * Reads the static vector at the head of an activation message: 56 bytes in the short
     * format, else 4 bytes plus the big-endian length in bytes 2 and 3.
     */
    static byte[] decodeMessage(String message) {
        // Expects a message that checkMessage accepted; a shorter one makes the substring throw.
        return CryptoUtil.hexToBytes(message.substring(0, 2 * vectorLength(message)));
    }

    private static int vectorLength(String message) {
        // The 4th character is the low digit of the format byte. Any hex letter gives more than 7
        // here, so 'A' to 'F' select the long format.
        if (message.charAt(3) - '0' <= 7) {
            return 56;
        }
        byte[] header = CryptoUtil.hexToBytes(message.substring(0, 8));
        // Example: header bytes 2 and 3 of 0x01 0x00 give 4 + 256 = 260 bytes, that is 520
        // hexadecimal characters.
        return 4 + ((header[2] & 0xFF) << 8) + (header[3] & 0xFF);
    }
}
