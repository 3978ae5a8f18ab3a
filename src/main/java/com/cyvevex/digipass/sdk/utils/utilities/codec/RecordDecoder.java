/*
 * Turns a hexadecimal string into an EncodedRecord by reading a fixed 15-byte header, then a
 * payload, then an 8-byte signature at the end for variants 1 and 17. decode converts the string
 * to bytes and fills one record through parseHeader, parsePayload and parseSignature in that
 * order. The later two steps rely on the subgroup and variant that parseHeader sets. Every failure
 * comes back as a code inside a RecordResult instead of being thrown.
 */
package com.cyvevex.digipass.sdk.utils.utilities.codec;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKException;
import com.cyvevex.digipass.sdk.utils.utilities.result.RecordResult;

/**
 * This class contains static methods to support
 * the decoding of hexadecimal records
 * into EncodedRecord objects
 */
public class RecordDecoder {
    /**
     * Reads length bytes from offset as a big-endian unsigned number; (b + 256) % 256 turns each
     * signed byte into 0..255. For bytes 0x12 0x34, the first is shifted 8 bits and the second 0,
     * giving 0x1234. Three bytes reach at most 16777215.
     */
    private static int readUnsigned(byte[] data, int offset,
                                    int length) {

        int value = 0;
        for (int i = offset; i < (offset + length); i = i + 1) {
            value = value + (((data[i] + 256) % 256) << ((((length - i) + offset) - 1) * 8));

        }
        return value;
    }

    /**
     * Splits value into three base-40 digits, high first, each mapped through the 40-character
     * alphabet. For 1234, low is 34 ('Y'), middle is 30 ('U') and high is 0, giving "0UY". A value
     * of 64000 or more gives a high digit of 40, past the alphabet, so charAt throws and decode
     * reports -4299.
     */
    private static String toBase40String(int value) {
        int low = value % 40;
        int middle = ((value - low) / 40) % 40;
        int high = ((value - low) - (middle * 40)) / 1600;
        return String.valueOf(new char[]{
                "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ &=%".charAt(high),
                "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ &=%".charAt(middle),
                "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ &=%".charAt(low)
        });

    }

    private static void parsePayload(byte[] data, EncodedRecord record) throws UtilitiesSDKException {
        /* Minimum record length depends on the subgroup */
        int minLength;
        switch (record.subgroup) {

            case 0:
                minLength = 54;
                break;
            case 1:
                minLength = 37;
                break;
            case 2:
                minLength = 17;
                break;
            default:
                minLength = 15;
                break;
        }

        // The minimum includes the 15 header bytes, and variants 1 and 17 need 8 more for the
        // signature; subgroup 2 with variant 1 needs 25 bytes, which leaves 2 payload bytes.
        int expectedLengthBeforeSignature = (record.variant == 1
                || record.variant == 17)
                ? minLength + 8
                : minLength;

        if (data.length < expectedLengthBeforeSignature) {
            throw new UtilitiesSDKException(-4215);
        }

        // Only variants 1 and 17 end with the signature that parseSignature reads, as the encoder
        // writes it; the payload is cut before it.
        int signatureLength = (record.variant == 1 || record.variant == 17) ? 8 : 0;

        int length = data.length - 15 - signatureLength;
        byte[] bytes = new byte[length];
        System.arraycopy(data, 15, bytes, 0, length);
        record.payload = CryptoUtil.bytesToHex(bytes);
    }

    private static void parseSignature(byte[] data, EncodedRecord record) {
        if (record.variant != 1 && record.variant != 17) {
            return;
        }
        byte[] bytes = new byte[8];
        System.arraycopy(data, data.length - 8, bytes, 0, 8);
        record.signature = CryptoUtil.bytesToHex(bytes);
    }

    private static void parseHeader(byte[] data, EncodedRecord record) throws UtilitiesSDKException {
        if (data.length < 15) {
            throw new UtilitiesSDKException(-4215);
        }

        // Bytes 0-1 pack group (top 4 bits), subgroup (next 6) and variant (low 6); 0x1041 yields
        // group 1, subgroup 1 and variant 1.
        int packed = readUnsigned(data, 0, 2);
        record.group = (byte)(0xF & (packed >> 12));
        record.subgroup = (byte)(0x3F & (packed >> 6));
        record.variant = (byte)(0x3F & packed);
        record.marked = record.variant == 1;
        String serialCharPart = toBase40String(readUnsigned(data, 2, 2));
        int serialDigitsPart = readUnsigned(data, 4, 3);
        // Bytes 4-6 hold the numeric serial part, which may reach 16777215, so this check keeps it
        // to seven decimal digits.
        if (serialDigitsPart < 0 || serialDigitsPart > 9999999) {
            throw new UtilitiesSDKException(-4214);
        }
        String digits = String.valueOf(serialDigitsPart);
        StringBuffer padding = new StringBuffer();
        // Left-pads to seven digits, so 42 becomes 0000042 and the serial is always 10 characters,
        // the length the encoder requires.
        for (int i = 0; i < 7 - digits.length(); i++) {
            padding.append("0");
        }
        record.serial = serialCharPart + padding.toString() + digits;
        byte[] bytes = new byte[8];
        // Bytes 7-14 are the 8-byte key, ending the 15-byte header.
        System.arraycopy(data, 7, bytes, 0, 8);
        record.key = CryptoUtil.bytesToHex(bytes);
    }

    /**
     * Generates an EncodedRecord object
     * from its hexadecimal string.
     *
     * @param hex the hexadecimal string of the record
     * @return the decoded record, or the error code
     */
    public static RecordResult decode(String hex) {

        RecordResult result = null;

        try {
            if (hex == null) {
                throw new UtilitiesSDKException(-4213);
            }

            if (!CryptoUtil.isHexString(hex)) {
                throw new UtilitiesSDKException(-4214);
            }

            EncodedRecord record = new EncodedRecord();
            record.encoded = hex;
            byte[] data = CryptoUtil.hexToBytes(hex);
            // The header comes first because the payload and signature steps branch on the
            // subgroup and variant it sets.
            parseHeader(data, record);
            parsePayload(data, record);
            parseSignature(data, record);

            result = new RecordResult(0, record);

        } catch (UtilitiesSDKException ex) {
            result = new RecordResult(ex.getErrorCode());
        } catch (Exception ex) {
            // Any other exception, such as an out-of-range index, becomes -4299 with the exception
            // kept as the cause.
            result = new RecordResult(-4299, ex);
        }
        return result;
    }
}
