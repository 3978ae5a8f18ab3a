/*
 * Builds the hexadecimal string that RecordDecoder reads. The string holds a 2-byte packed
 * group/subgroup/variant, then the serial as a 2-byte base-40 prefix and a 3-byte number, then the
 * 8-byte key and the payload, and last the signature for variants 1 and 17. encode drives the
 * append methods in that order onto one StringBuffer, and each method checks its field and throws
 * its own UtilitiesSDKException code. The first failure stops encoding, and its code is returned
 * in a StringResult. On success the whole output is upper-cased.
 */
package com.cyvevex.digipass.sdk.utils.utilities.codec;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKException;
import com.cyvevex.digipass.sdk.utils.utilities.result.StringResult;

/**
 * This class contains static methods to support the encoding of binary records
 */
public class RecordEncoder {
    private static void appendPayload(EncodedRecord record, StringBuffer output)
            throws UtilitiesSDKException {
        String payload = record.payload;
        if (payload == null) {
            throw new UtilitiesSDKException(-4225);
        }

        // The payload must be 1 to 1024 hex characters (up to 512 bytes) and of even length, so
        // that it splits into whole bytes.
        if (payload.length() == 0 || payload.length() > 1024
                || payload.length() % 2 != 0) {
            throw new UtilitiesSDKException(-4226);
        }

        if (!CryptoUtil.isHexString(payload)) {
            throw new UtilitiesSDKException(-4227);
        }
        output.append(payload);
    }

    private static void appendBase40(String serial, StringBuffer output)
            throws UtilitiesSDKException {
        String part = serial.substring(0, 3);
        char first = part.charAt(0);
        char second = part.charAt(1);
        char third = part.charAt(2);

        // The decoder's alphabet, so the three characters come back as they were.
        int high = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ &=%".indexOf(first);
        int middle = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ &=%".indexOf(second);
        int low = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ &=%".indexOf(third);

        if (high == -1 || middle == -1 || low == -1) {
            throw new UtilitiesSDKException(-4221);
        }

        // This is the inverse of the decoder's base-40 step: "0UY" gives 0*1600 + 30*40 + 34 =
        // 1234, which is hex 4d2, padded to 04d2. The largest value, 63999, is f9ff, so four hex
        // digits always suffice.
        int compressed = (high * 40 * 40) + (middle * 40) + low;
        String compressedPart = Integer.toHexString(compressed);

        StringBuffer buffer = new StringBuffer(compressedPart);
        /* Padding insertion */
        while (buffer.length() < 4) {
            buffer.insert(0, '0');
        }
        output.append(buffer.toString());
    }

    private static void appendSignature(EncodedRecord record, StringBuffer output)
            throws UtilitiesSDKException {

        /* Only variants 1 and 17 carry a signature */
        if (record.variant != 1
            && record.variant != 17) {
            return;
        }

        String signature = record.signature;
        if (signature == null) {
            throw new UtilitiesSDKException(-4228);
        }
        // Sixteen hex characters are the 8 bytes that the decoder reads from the end of the
        // record.
        if (signature.length() != 16) {
            throw new UtilitiesSDKException(-4229);
        }

        if (!CryptoUtil.isHexString(signature)) {
            throw new UtilitiesSDKException(-4230);
        }
        output.append(signature);
    }

    private static void appendSerialDigits(String serial, StringBuffer output)
            throws UtilitiesSDKException {
        String part = serial.substring(3);
        if (!CryptoUtil.isDecimalString(part)) {
            throw new UtilitiesSDKException(-4221);
        }
        // The seven characters after the prefix must be decimal; the largest, 9999999, is 98967f,
        // so six hex digits (3 bytes) always hold it and shorter values are zero-padded.
        int digits = Integer.parseInt(part);
        String digitsHexa = Integer.toHexString(digits);
        StringBuffer buffer = new StringBuffer(digitsHexa);
        /* Padding insertion */
        while (buffer.length() < 6) {
            buffer.insert(0, '0');
        }
        output.append(buffer.toString());
    }

    private static void appendAll(EncodedRecord record, StringBuffer output)
            throws UtilitiesSDKException {
        // Writes the 15-byte header in the byte order that parseHeader reads it.
        appendPacked(record, output);
        appendSerial(record, output);
        appendKey(record, output);
    }

    private static void appendKey(EncodedRecord record, StringBuffer output)
            throws UtilitiesSDKException {
        String key = record.key;
        if (key == null) {
            throw new UtilitiesSDKException(-4222);
        }
        // Sixteen hex characters make the 8 key bytes at header offsets 7-14.
        if (key.length() != 16) {
            throw new UtilitiesSDKException(-4223);
        }
        if (!CryptoUtil.isHexString(key)) {
            throw new UtilitiesSDKException(-4224);
        }
        output.append(key);
    }

    private static void appendSerial(EncodedRecord record, StringBuffer output)
            throws UtilitiesSDKException {
        String serial = record.serial;
        if (serial == null) {
            throw new UtilitiesSDKException(-4219);
        }
        // Ten characters means three base-40 characters and seven digits; the substring calls in
        // both helpers depend on this check coming first.
        if (serial.length() != 10) {
            throw new UtilitiesSDKException(-4220);
        }
        appendBase40(serial, output);
        appendSerialDigits(serial, output);
    }

    private static void appendPacked(EncodedRecord record, StringBuffer output)
            throws UtilitiesSDKException {
        // The fields are signed bytes, so negative values are rejected here before they reach the
        // shifts below.
        int value = record.group;
        if (value < 0 || value > 15) {
            throw new UtilitiesSDKException(-4216);
        }

        value = record.subgroup;
        if (value < 0 || value > 63) {
            throw new UtilitiesSDKException(-4217);
        }

        value = record.variant;
        if (value < 0 || value > 63) {
            throw new UtilitiesSDKException(-4218);
        }

        // Group 1, subgroup 1 and variant 1 give (1<<12) + (1<<6) + 1 = 0x1041, written as 10 41;
        // the range checks above keep each field inside its bit slot.
        int packed = (record.group << 12) + (record.subgroup << 6) + (record.variant);
        byte[] twobytes = new byte[]{
                (byte)((packed >> 8) & 0xff),
                (byte)(packed & 0xff)};
        output.append(CryptoUtil.bytesToHex(twobytes));
    }

    /**
     * Encodes an EncodedRecord object into an upper-case hexadecimal string.
     *
     * @param record the object from which get strings
     * @return the encoded string, or the error code
     */
    public static StringResult encode(EncodedRecord record) {

        StringResult result = null;

        try {
            if (record == null) {
                throw new UtilitiesSDKException(-4213);
            }

            StringBuffer output = new StringBuffer();
            appendAll(record, output);
            appendPayload(record, output);
            appendSignature(record, output);

            // Integer.toHexString gives lower-case digits, so upper-casing makes the whole string
            // one case.
            result = new StringResult(0, output.toString().toUpperCase());

        } catch (UtilitiesSDKException ex) {
            result = new StringResult(ex.getErrorCode());
        } catch (Exception ex) {
            // Any other exception becomes -4299 with the exception kept as the cause.
            result = new StringResult(-4299, ex);
        }

        return result;
    }


}
