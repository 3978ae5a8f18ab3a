package com.cyvevex.digipass.sdk.obfuscated;

/**
 * The encoded chunks of lookup table K. The table data is not part of this source: the chunks
 * are empty.
 */
final class NonaryTableChunks {
    static final class Chunk1 {
        static final String data = "";
    }

    static final class Chunk2 {
        static final String data = "";
    }

    static final class Chunk3 {
        static final String data = "";
    }

    static final class Chunk4 {
        static final String data = "";
    }
}
