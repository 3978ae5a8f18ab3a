package com.cyvevex.digipass.sdk.obfuscated;

/**
 * The encoded blob of lookup table C. The table data is not part of this source: it is empty.
 */
final class RawTableBlobC {
    static final String data = "";
}
