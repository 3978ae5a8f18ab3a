package com.cyvevex.digipass.sdk.utils.utilities.codec;

import static org.junit.Assert.assertEquals;

import com.cyvevex.digipass.sdk.utils.utilities.result.StringResult;

import org.junit.Test;

/**
 * A record encoded by RecordEncoder decodes back to the same record with RecordDecoder.
 */
public class RecordCodecTest {

    @Test
    public void anEncodedRecordDecodesBackToTheSameRecord() {
        // Signed (variant 17) with every sign of the serial alphabet, and unsigned (variant 2).
        for (EncodedRecord record : new EncodedRecord[] {
                record(1, 2, 17, "A&=1234567", "A1B2", "8899AABBCCDDEEFF"),
                record(15, 3, 2, " Z%0000042", "C0FFEE", null)}) {
            final StringResult encoded = RecordEncoder.encode(record);
            // A non-zero code means the encoding failed, and its text is then not decoded.
            assertEquals(0, encoded.getReturnCode());
            final EncodedRecord decoded = RecordDecoder.decode(encoded.getText()).getRecord();
            assertEquals(record.group, decoded.group);
            assertEquals(record.subgroup, decoded.subgroup);
            assertEquals(record.variant, decoded.variant);
            assertEquals(record.serial, decoded.serial);
            assertEquals(record.key, decoded.key);
            assertEquals(record.payload, decoded.payload);
            // The unsigned record's null signature must come back null.
            assertEquals(record.signature, decoded.signature);
        }
    }

    /**
     * Every record gets the same key. Group, subgroup and variant are narrowed to bytes, so a
     * value above 127 would wrap: 200 becomes -56.
     */
    private static EncodedRecord record(int group, int subgroup, int variant, String serial, String payload,
                                        String signature) {
        final EncodedRecord record = new EncodedRecord();
        record.group = (byte) group;
        record.subgroup = (byte) subgroup;
        record.variant = (byte) variant;
        record.serial = serial;
        record.key = "0011223344556677";
        record.payload = payload;
        record.signature = signature;
        return record;
    }
}
