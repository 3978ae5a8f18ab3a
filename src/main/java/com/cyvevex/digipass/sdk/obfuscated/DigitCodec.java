package com.cyvevex.digipass.sdk.obfuscated;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * One application (channel) of a token, as the static vector describes it, with its event
 * counter; and the digit and copy helpers the engine shares.
 */
public final class DigitCodec {

    /**
     * The application index that callers pass to select it.
     */
    public byte id;

    /**
     * Set when the application needs the double-length token key, so activation derives the
     * second key half too.
     */
    public boolean flagged;

    /**
     * Set when the application can be used.
     */
    public boolean active;

    /**
     * Set when the application uses the key of the second activation slot.
     */
    public boolean secondary;

    /**
     * The event counter, used and raised by event-based applications.
     */
    public long counter;

    /**
     * How the application computes its responses.
     */
    public Config config = new Config();

    /**
     * How an application computes its responses.
     */
    public static final class Config {

        /**
         * Set for an event-based application: its counter enters each response.
         */
        public boolean hasCounter;

        /**
         * Set for a time-based application: the current time step enters each response.
         */
        public boolean timeBased;

        /**
         * Set when a check digit is appended to each response.
         */
        public boolean checkDigit;

        /**
         * The number of response digits, check digit not counted.
         */
        public int digits;

        /**
         * The time step in seconds.
         */
        public int timeStep;

        /**
         * The number of data fields the application takes (0 for a plain one-time password).
         */
        public int fieldCount;

        /**
         * The minimum and maximum length of each data field.
         */
        public byte[] minLengths = new byte[0];
        /**
         * Index i of minLengths and of maxLengths belongs to the same data field.
         */
        public byte[] maxLengths = new byte[0];
    }

    /**
     * Copies bytes.
     * @param data the bytes, or null
     * @return a copy, or null for null
     */
    public static byte[] copy(byte[] data) {
        // For a byte array, clone copies every element, so changes to the copy never reach the
        // original.
        return data == null ? null : data.clone();
    }

    /**
     * Copies a range of bytes.
     * @param data the bytes
     * @param from the first index copied
     * @param to the index after the last one copied
     * @return the copy
     */
    public static byte[] copyRange(byte[] data, int from, int to) {
        // Arrays.copyOfRange pads with zero bytes when to passes the end, and throws when from is
        // past the end or after to.
        return Arrays.copyOfRange(data, from, to);
    }

    /**
     * Converts a decimal code to hexadecimal. Every block of 20 digits holds one unsigned 64-bit
     * value and gives 16 hexadecimal digits; a shorter last block of n digits gives as many
     * hexadecimal digits as its largest value needs. For example "00000000000000000255" gives
     * "00000000000000FF".
     * @param decimal the decimal digits
     * @return the upper-case hexadecimal digits
     */
    public static String decimalToHex(String decimal) {
        StringBuilder hex = new StringBuilder();
        // An empty input gives an empty result.
        for (int start = 0; start < decimal.length(); start += 20) {
            String block = decimal.substring(start, Math.min(start + 20, decimal.length()));
            // A 20-digit block would need 17 digits by the formula (20 × 0.83 = 16.6), so it is
            // pinned to 16, one 64-bit value. Example: a 5-digit block gives ceil(4.15) = 5
            // digits, enough for 99999 = 1869F.
            int width = block.length() == 20 ? 16 : (int) Math.ceil(block.length() * Math.log(10) / Math.log(16));
            // The block must hold decimal digits only; otherwise the BigInteger constructor
            // throws.
            String digits = new BigInteger(block).toString(16).toUpperCase();
            // Pads on the left only; digits longer than the width are not cut.
            for (int i = digits.length(); i < width; i++) {
                hex.append('0');
            }
            hex.append(digits);
        }
        return hex.toString();
    }
}
