/*
 * Lazily builds twelve static lookup tables and keeps each result for later calls. Each getter
 * decodes encoded byte chunks from holder classes through CryptoUtil. It then either parses the
 * bytes into a TableSet or fills arrays that TableAllocator has already shaped. Getters with
 * several chunks write them back to back into one fixed-size buffer, moving an offset forward by
 * each decodeInto return value, so the order of the calls fixes the byte order. The getters share
 * no state; each one reads and writes only its own field.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.digipass.sdk.utils.utilities.tables.TableAllocator;
import com.cyvevex.digipass.sdk.utils.utilities.tables.TableLoader;
import com.cyvevex.digipass.sdk.utils.utilities.tables.data.TableSet;

public final class DigipassTableCache {
    /**
     * Every field starts null and stays null until its getter first runs; after that, a non-null
     * value is returned directly without rebuilding.
     */
    private static TableSet tableA;
    private static TableSet tableB;
    private static byte[][][][] tableC;
    private static byte[][][][] tableD;
    private static byte[][][][][] tableE;
    private static byte[][][][][] tableF;
    private static byte[][][][][][] tableG;
    private static byte[][][][][] tableH;
    private static byte[][][][][][] tableI;
    private static byte[][][][] tableJ;
    private static byte[][][][][] tableK;
    private static byte[][][][] tableL;

    /**
     * The field is assigned only after parsing returns, so if any decode or the parse throws, the
     * field stays null and the next call starts over with a fresh buffer.
     */
    public static TableSet getTableA() {
        if (tableA == null) {
            // The seven chunks are laid into this fixed 131120-byte buffer, and any bytes that no
            // chunk reaches stay zero, as Java zero-fills new arrays.
            byte[] buffer = new byte[131120];
            // Each decodeInto return is added to the running offset, so the next chunk starts
            // right after the bytes just written; for example, if the first chunk yields 100
            // bytes, the second is written from index 100.
            int position = 0 + CryptoUtil.decodeInto(DataHolder.Table.data, buffer, 0);
            int afterSecond = position + CryptoUtil.decodeInto(DataHolder.LookupTable.tableData, buffer, position);
            int afterThird = afterSecond + CryptoUtil.decodeInto(DataHolder.EncodedStrings.encodedData, buffer, afterSecond);
            int afterFourth = afterThird + CryptoUtil.decodeInto(DataHolder.StringTable.encodedData, buffer, afterThird);
            int afterFifth = afterFourth + CryptoUtil.decodeInto(DataHolder.TableData.encodedTable, buffer, afterFourth);
            int afterSixth = afterFifth + CryptoUtil.decodeInto(DataHolder.EncodedTable.encodedTable, buffer, afterFifth);
            // the last chunk is read through a typed null reference
            CryptoUtil.decodeInto(((DataHolder.Trailer) null).payload, buffer, afterSixth);
            tableA = TableLoader.parseTableSet(buffer);
        }
        return tableA;
    }

    /**
     * Runs the same seven-chunk pipeline as getTableA from a different holder class with the same
     * buffer size, giving a second, separate TableSet; as in A, the field is set only after
     * parsing succeeds.
     */
    public static TableSet getTableB() {
        if (tableB == null) {
            byte[] buffer = new byte[131120];
            int position = 0 + CryptoUtil.decodeInto(BlockBuffer.TableHolder.hexTable, buffer, 0);
            int afterSecond = position + CryptoUtil.decodeInto(BlockBuffer.HexTable.hexData, buffer, position);
            int afterThird = afterSecond + CryptoUtil.decodeInto(BlockBuffer.ConstantsHolder.payload, buffer, afterSecond);
            int afterFourth = afterThird + CryptoUtil.decodeInto(BlockBuffer.Tables.encodedTable, buffer, afterThird);
            int afterFifth = afterFourth + CryptoUtil.decodeInto(BlockBuffer.Tables2.table, buffer, afterFourth);
            int afterSixth = afterFifth + CryptoUtil.decodeInto(BlockBuffer.EncodedTable.encodedData, buffer, afterFifth);
            // the last chunk is read through a typed null reference
            CryptoUtil.decodeInto(((BlockBuffer.Trailer) null).hexDump, buffer, afterSixth);
            tableB = TableLoader.parseTableSet(buffer);
        }
        return tableB;
    }

    /**
     * Decodes a single blob whole rather than into a preset buffer, so its length comes from the
     * decoded data; TableAllocator creates the target arrays before filling.
     */
    public static byte[][][][] getTableC() {
        if (tableC == null) {
            byte[] blob = CryptoUtil.decode(RawTableBlobC.data);
            byte[][][][] tables = TableAllocator.newPrimaryBlobTables();
            // The field is assigned before filling, so if fillPrimaryBlobTables throws, the field
            // already holds the arrays and later calls return them without refilling.
            tableC = tables;
            TableLoader.fillPrimaryBlobTables(blob, tables);
        }
        return tableC;
    }

    /**
     * Four chunks go into a 65536-byte buffer, which fillPrimary4dTables then turns into the
     * allocated 4-D arrays; getTableJ uses the same layout with its own chunks.
     */
    public static byte[][][][] getTableD() {
        if (tableD == null) {
            byte[] buffer = new byte[65536];
            int afterFirst = CryptoUtil.decodeInto(TertiaryTableChunks.Chunk1.data, buffer, 0) + 0;
            int afterSecond = afterFirst + CryptoUtil.decodeInto(TertiaryTableChunks.Chunk2.data, buffer, afterFirst);
            int afterThird = afterSecond + CryptoUtil.decodeInto(TertiaryTableChunks.Chunk3.data, buffer, afterSecond);
            CryptoUtil.decodeInto(TertiaryTableChunks.Chunk4.data, buffer, afterThird);
            byte[][][][] tables = TableAllocator.newPrimary4dTables();
            // The field is assigned early here too, as in getTableC, so a throw during filling is
            // not retried on later calls.
            tableD = tables;
            TableLoader.fillPrimary4dTables(buffer, tables);
        }
        return tableD;
    }

    /**
     * Four chunks go into a 61440-byte buffer that feeds the small 5-D arrays; getTableK has the
     * same shape.
     */
    public static byte[][][][][] getTableE() {
        if (tableE == null) {
            byte[] buffer = new byte[61440];
            int afterFirst = CryptoUtil.decodeInto(QuaternaryTableChunks.Chunk1.data, buffer, 0) + 0;
            int afterSecond = afterFirst + CryptoUtil.decodeInto(QuaternaryTableChunks.Chunk2.data, buffer, afterFirst);
            int afterThird = afterSecond + CryptoUtil.decodeInto(QuaternaryTableChunks.Chunk3.data, buffer, afterSecond);
            CryptoUtil.decodeInto(QuaternaryTableChunks.Chunk4.data, buffer, afterThird);
            byte[][][][][] tables = TableAllocator.newPrimarySmall5dTables();
            tableE = tables;
            TableLoader.fillPrimarySmall5dTables(buffer, tables);
        }
        return tableE;
    }

    /**
     * Eight chunks, the same count as getTableH, fill a 147456-byte buffer for the large 5-D
     * arrays.
     */
    public static byte[][][][][] getTableF() {
        if (tableF == null) {
            byte[] buffer = new byte[147456];
            int afterFirst = CryptoUtil.decodeInto(QuinaryTableChunks.Chunk1.data, buffer, 0) + 0;
            int afterSecond = afterFirst + CryptoUtil.decodeInto(QuinaryTableChunks.Chunk2.data, buffer, afterFirst);
            int afterThird = afterSecond + CryptoUtil.decodeInto(QuinaryTableChunks.Chunk3.data, buffer, afterSecond);
            int afterFourth = afterThird + CryptoUtil.decodeInto(QuinaryTableChunks.Chunk4.data, buffer, afterThird);
            int afterFifth = afterFourth + CryptoUtil.decodeInto(QuinaryTableChunks.Chunk5.data, buffer, afterFourth);
            int afterSixth = afterFifth + CryptoUtil.decodeInto(QuinaryTableChunks.Chunk6.data, buffer, afterFifth);
            int afterSeventh = afterSixth + CryptoUtil.decodeInto(QuinaryTableChunks.Chunk7.data, buffer, afterSixth);
            CryptoUtil.decodeInto(QuinaryTableChunks.Chunk8.data, buffer, afterSeventh);
            byte[][][][][] tables = TableAllocator.newPrimaryLarge5dTables();
            tableF = tables;
            TableLoader.fillPrimaryLarge5dTables(buffer, tables);
        }
        return tableF;
    }

    /**
     * Six chunks go into a 110592-byte buffer for the 6-D arrays; getTableI has the same shape.
     */
    public static byte[][][][][][] getTableG() {
        if (tableG == null) {
            byte[] buffer = new byte[110592];
            int afterFirst = CryptoUtil.decodeInto(SenaryTableChunks.Chunk1.data, buffer, 0) + 0;
            int afterSecond = afterFirst + CryptoUtil.decodeInto(SenaryTableChunks.Chunk2.data, buffer, afterFirst);
            int afterThird = afterSecond + CryptoUtil.decodeInto(SenaryTableChunks.Chunk3.data, buffer, afterSecond);
            int afterFourth = afterThird + CryptoUtil.decodeInto(SenaryTableChunks.Chunk4.data, buffer, afterThird);
            int afterFifth = afterFourth + CryptoUtil.decodeInto(SenaryTableChunks.Chunk5.data, buffer, afterFourth);
            CryptoUtil.decodeInto(SenaryTableChunks.Chunk6.data, buffer, afterFifth);
            byte[][][][][][] tables = TableAllocator.newPrimary6dTables();
            tableG = tables;
            TableLoader.fillPrimary6dTables(buffer, tables);
        }
        return tableG;
    }

    /**
     * Secondary counterpart of getTableF: the same eight-chunk, 147456-byte layout, but allocated
     * and filled by the secondary large 5-D routines.
     */
    public static byte[][][][][] getTableH() {
        if (tableH == null) {
            byte[] buffer = new byte[147456];
            int afterFirst = CryptoUtil.decodeInto(SeptenaryTableChunks.Chunk1.data, buffer, 0) + 0;
            int afterSecond = afterFirst + CryptoUtil.decodeInto(SeptenaryTableChunks.Chunk2.data, buffer, afterFirst);
            int afterThird = afterSecond + CryptoUtil.decodeInto(SeptenaryTableChunks.Chunk3.data, buffer, afterSecond);
            int afterFourth = afterThird + CryptoUtil.decodeInto(SeptenaryTableChunks.Chunk4.data, buffer, afterThird);
            int afterFifth = afterFourth + CryptoUtil.decodeInto(SeptenaryTableChunks.Chunk5.data, buffer, afterFourth);
            int afterSixth = afterFifth + CryptoUtil.decodeInto(SeptenaryTableChunks.Chunk6.data, buffer, afterFifth);
            int afterSeventh = afterSixth + CryptoUtil.decodeInto(SeptenaryTableChunks.Chunk7.data, buffer, afterSixth);
            CryptoUtil.decodeInto(SeptenaryTableChunks.Chunk8.data, buffer, afterSeventh);
            byte[][][][][] tables = TableAllocator.newSecondaryLarge5dTables();
            tableH = tables;
            TableLoader.fillSecondaryLarge5dTables(buffer, tables);
        }
        return tableH;
    }

    /**
     * Secondary counterpart of getTableG, with its own six chunks and the secondary 6-D allocator
     * and filler.
     */
    public static byte[][][][][][] getTableI() {
        if (tableI == null) {
            byte[] buffer = new byte[110592];
            int afterFirst = CryptoUtil.decodeInto(DenaryTableChunks.Chunk1.data, buffer, 0) + 0;
            int afterSecond = afterFirst + CryptoUtil.decodeInto(DenaryTableChunks.Chunk2.data, buffer, afterFirst);
            int afterThird = afterSecond + CryptoUtil.decodeInto(DenaryTableChunks.Chunk3.data, buffer, afterSecond);
            int afterFourth = afterThird + CryptoUtil.decodeInto(DenaryTableChunks.Chunk4.data, buffer, afterThird);
            int afterFifth = afterFourth + CryptoUtil.decodeInto(DenaryTableChunks.Chunk5.data, buffer, afterFourth);
            CryptoUtil.decodeInto(DenaryTableChunks.Chunk6.data, buffer, afterFifth);
            byte[][][][][][] tables = TableAllocator.newSecondary6dTables();
            tableI = tables;
            TableLoader.fillSecondary6dTables(buffer, tables);
        }
        return tableI;
    }

    /**
     * Secondary counterpart of getTableD: four chunks in a 65536-byte buffer, handled by the
     * secondary 4-D routines.
     */
    public static byte[][][][] getTableJ() {
        if (tableJ == null) {
            byte[] buffer = new byte[65536];
            int afterFirst = CryptoUtil.decodeInto(OctonaryTableChunks.Chunk1.data, buffer, 0) + 0;
            int afterSecond = afterFirst + CryptoUtil.decodeInto(OctonaryTableChunks.Chunk2.data, buffer, afterFirst);
            int afterThird = afterSecond + CryptoUtil.decodeInto(OctonaryTableChunks.Chunk3.data, buffer, afterSecond);
            CryptoUtil.decodeInto(OctonaryTableChunks.Chunk4.data, buffer, afterThird);
            byte[][][][] tables = TableAllocator.newSecondary4dTables();
            tableJ = tables;
            TableLoader.fillSecondary4dTables(buffer, tables);
        }
        return tableJ;
    }

    /**
     * Secondary counterpart of getTableE: four chunks in 61440 bytes, filled into the secondary
     * small 5-D arrays.
     */
    public static byte[][][][][] getTableK() {
        if (tableK == null) {
            byte[] buffer = new byte[61440];
            int afterFirst = CryptoUtil.decodeInto(NonaryTableChunks.Chunk1.data, buffer, 0) + 0;
            int afterSecond = afterFirst + CryptoUtil.decodeInto(NonaryTableChunks.Chunk2.data, buffer, afterFirst);
            int afterThird = afterSecond + CryptoUtil.decodeInto(NonaryTableChunks.Chunk3.data, buffer, afterSecond);
            CryptoUtil.decodeInto(NonaryTableChunks.Chunk4.data, buffer, afterThird);
            byte[][][][][] tables = TableAllocator.newSecondarySmall5dTables();
            tableK = tables;
            TableLoader.fillSecondarySmall5dTables(buffer, tables);
        }
        return tableK;
    }

    /**
     * Secondary counterpart of getTableC: one decoded blob fills the secondary blob arrays, and
     * here too the field is set before filling.
     */
    public static byte[][][][] getTableL() {
        if (tableL == null) {
            byte[] blob = CryptoUtil.decode(RawTableBlobL.data);
            byte[][][][] tables = TableAllocator.newSecondaryBlobTables();
            tableL = tables;
            TableLoader.fillSecondaryBlobTables(blob, tables);
        }
        return tableL;
    }
}
