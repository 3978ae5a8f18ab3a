package com.cyvevex.digipass.sdk.obfuscated;

/**
 * The encoded blob of lookup table L. The table data is not part of this source: it is empty.
 */
final class RawTableBlobL {
    static final String data = "";
}
