package com.cyvevex.digipass.sdk.utils.utilities.tables;

/**
 * Allocates the arrays of the table cipher. Each shape holds exactly the bytes that
 * DigipassTableCache decodes for that table (65536 for the 4-D tables, 61440 for the small and
 * 147456 for the large 5-D tables, 110592 for the 6-D tables); the blob tables take the 4-D shape.
 */
public final class TableAllocator {

    private TableAllocator() {
    }

    public static byte[][][][] newPrimaryBlobTables() {
        // 16*16*16*16 = 65536 bytes, the same shape as the 4-D tables.
        return new byte[16][16][16][16];
    }

    public static byte[][][][] newSecondaryBlobTables() {
        return new byte[16][16][16][16];
    }

    public static byte[][][][] newPrimary4dTables() {
        return new byte[16][16][16][16];
    }

    public static byte[][][][] newSecondary4dTables() {
        return new byte[16][16][16][16];
    }

    public static byte[][][][][] newPrimarySmall5dTables() {
        // 15*4*4*16*16 = 61440 bytes.
        return new byte[15][4][4][16][16];
    }

    public static byte[][][][][] newSecondarySmall5dTables() {
        return new byte[15][4][4][16][16];
    }

    public static byte[][][][][] newPrimaryLarge5dTables() {
        // 9*4*4*256*4 = 147456 bytes.
        return new byte[9][4][4][256][4];
    }

    public static byte[][][][][] newSecondaryLarge5dTables() {
        return new byte[9][4][4][256][4];
    }

    public static byte[][][][][][] newPrimary6dTables() {
        // 9*4*4*3*16*16 = 110592 bytes.
        return new byte[9][4][4][3][16][16];
    }

    public static byte[][][][][][] newSecondary6dTables() {
        return new byte[9][4][4][3][16][16];
    }
}
