package com.cyvevex.digipass.sdk.utils.utilities.tables;

import com.cyvevex.digipass.sdk.utils.utilities.tables.data.TableSet;

/**
 * Fills the arrays of the table cipher from decoded bytes, in row-major order (the last index
 * varies fastest).
 */
public final class TableLoader {

    private TableLoader() {
    }

    /**
     * Wraps a decoded buffer as a lookup table.
     */
    public static TableSet parseTableSet(byte[] data) {
        // The buffer is held as passed, so later changes to data show in the table.
        return new TableSet(data);
    }

    public static void fillPrimaryBlobTables(byte[] data, byte[][][][] tables) {
        fill(data, tables, 0);
    }

    public static void fillSecondaryBlobTables(byte[] data, byte[][][][] tables) {
        fill(data, tables, 0);
    }

    public static void fillPrimary4dTables(byte[] data, byte[][][][] tables) {
        fill(data, tables, 0);
    }

    public static void fillSecondary4dTables(byte[] data, byte[][][][] tables) {
        fill(data, tables, 0);
    }

    public static void fillPrimarySmall5dTables(byte[] data, byte[][][][][] tables) {
        fill(data, tables, 0);
    }

    public static void fillSecondarySmall5dTables(byte[] data, byte[][][][][] tables) {
        fill(data, tables, 0);
    }

    public static void fillPrimaryLarge5dTables(byte[] data, byte[][][][][] tables) {
        fill(data, tables, 0);
    }

    public static void fillSecondaryLarge5dTables(byte[] data, byte[][][][][] tables) {
        fill(data, tables, 0);
    }

    public static void fillPrimary6dTables(byte[] data, byte[][][][][][] tables) {
        fill(data, tables, 0);
    }

    public static void fillSecondary6dTables(byte[] data, byte[][][][][][] tables) {
        fill(data, tables, 0);
    }

    /**
     * Copies data from offset into the innermost arrays of tables, in order.
     * @return the offset after the last byte copied
     */
    private static int fill(byte[] data, Object tables, int offset) {
        // Only the innermost byte arrays take bytes; every other level is an array of arrays,
        // walked in index order.
        if (tables instanceof byte[]) {
            byte[] row = (byte[]) tables;
            // When data holds fewer bytes than the shape needs, this throws
            // IndexOutOfBoundsException; bytes beyond the shape are left unread.
            System.arraycopy(data, offset, row, 0, row.length);
            return offset + row.length;
        }
        for (Object inner : (Object[]) tables) {
            // The offset threads through the recursion, so rows are filled back to back: in a
            // [16][16][16][16] table, row [0][0][1] starts at byte 16.
            offset = fill(data, inner, offset);
        }
        return offset;
    }
}
