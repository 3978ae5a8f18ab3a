package com.cyvevex.digipass.sdk.utils.utilities.tables.lookup;

/**
 * A lookup table of the table cipher, as its decoded bytes.
 */
public class LookupTable {

    /**
     * The decoded table bytes.
     */
    protected final byte[] data;

    public LookupTable(byte[] data) {
        // The array is kept, not copied; later changes to it show here.
        this.data = data;
    }
}
