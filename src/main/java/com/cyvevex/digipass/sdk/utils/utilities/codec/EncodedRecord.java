package com.cyvevex.digipass.sdk.utils.utilities.codec;

/**
 * Plain holder with public fields, filled by RecordDecoder and read by RecordEncoder, which checks
 * every range and length itself.
 */
public class EncodedRecord
{   
    /** Device group.* */
    public byte group;

    /** Device subgroup.* */
    public byte subgroup;

    /** Algorithm variant.*/
    public byte variant;

    /** Serial number.*/
    public String serial;

    /** Key.*/
    public String key;

    /** Payload.*/
    public String payload;

    /** Signature. */
    public String signature;

    /** Hexadecimal string the record was decoded from.*/
    public String encoded;

    /** Whether the algorithm variant is 1. */
    public boolean marked;
}
