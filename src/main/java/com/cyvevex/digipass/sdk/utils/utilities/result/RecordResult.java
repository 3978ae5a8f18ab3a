package com.cyvevex.digipass.sdk.utils.utilities.result;

import com.cyvevex.digipass.sdk.utils.utilities.codec.EncodedRecord;

/**
 * A result whose record is set only through the (int, EncodedRecord) constructor, so error results
 * always carry a null record.
 */
public class RecordResult extends BaseResult
{
    private EncodedRecord record;
    
    /**
     * Return the EncodedRecord object decoded.
     * @return EncodedRecord object (or null), use record only if {@link BaseResult#getReturnCode()} equals 0
     */
    public EncodedRecord getRecord() {
        return record;
    } 
    
    /**
     * Initializes the return code.
     * @param value error code
     */
    public RecordResult(int value) {
        super(value);
    }    
    
    /**
     * Initializes the return code and throwable cause of the error.
     * @param value error code
     * @param error throwable cause of the error
     */
    public RecordResult(int value, Throwable error) {
        super(value, error);
    }
    
    /**
     * With this constructor, the return code is initialized and return decoded record
     * is initialized. 
     * @param value return code
     * @param decoded EncodedRecord object
     */
    public RecordResult(int value, EncodedRecord decoded) {    
        super(value);        
        // The decoded record is kept by reference, not copied, so later changes to it show through
        // getRecord.
        record = decoded;
    }
}
