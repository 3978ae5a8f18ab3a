package com.cyvevex.digipass.sdk.utils.utilities.tables.data;

import com.cyvevex.digipass.sdk.utils.utilities.tables.lookup.LookupTable;

/**
 * The lookup table parsed from one decoded buffer of DigipassTableCache.
 */
public class TableSet extends LookupTable {

    public TableSet(byte[] data) {
        // Adds nothing to LookupTable; the buffer is kept as given.
        super(data);
    }
}
