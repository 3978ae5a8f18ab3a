package com.cyvevex.digipass.sdk.obfuscated;

/**
 * The fixed settings of a token, read from its static vector; and holders of the encoded table
 * chunks that DigipassTableCache reads.
 */
public final class DataHolder {

    /**
     * Set for a multi-device token that the server activates online; such a token is refused by
     * the offline activation.
     */
    public boolean pending;

    /**
     * Set when the token's raw state key comes from the table cipher.
     */
    public boolean verified;

    /**
     * Set when a password is required.
     */
    public boolean passwordRequired;

    /**
     * Set when weak passwords ("1111", "1234") are refused.
     */
    public boolean weakPasswordsRefused;

    /**
     * Set when activation codes are hexadecimal (16 digits a block); else they are decimal (20
     * digits a block).
     */
    public boolean hexadecimalCodes;

    /**
     * Set when activation codes of the second slot have two blocks.
     */
    public boolean secondSlotTwoBlocks;

    /**
     * Set when activation codes of the first slot have two blocks.
     */
    public boolean firstSlotTwoBlocks;

    /**
     * Set when activation codes end with a check digit.
     */
    public boolean codeCheckDigit;

    /**
     * The token's static key (16 bytes) that turns activation codes into the token key.
     */
    public byte[] key;

    /**
     * The serial number (10 characters).
     */
    public String serial;

    /**
     * The static vector format (version): 7 and below is the short format.
     */
    public byte mode;

    /**
     * How the password is checked: 0 not checked, 1 Luhn digit, 2 hash.
     */
    public byte passwordCheckMode;

    /**
     * The power of ten that scales {@link #rounds} into the password stretching count.
     */
    public byte roundsExponent;

    /**
     * The number of wrong passwords allowed.
     */
    public byte passwordTries;

    /**
     * The number of wrong activation codes allowed on a reactivation.
     */
    public byte activationCodeTries;

    /**
     * 0 when a lock-out wipes the token's keys.
     */
    public byte lockoutFlags;

    /**
     * The rounds count of the password derivation.
     */
    public int rounds;

    /**
     * The minimum password length.
     */
    public int minPasswordLength;

    /**
     * The maximum password length.
     */
    public int maxPasswordLength;

    /*
     * The encoded chunks of lookup table A. The table data is not part of this source: the
     * chunks are empty.
     */
    static final class Table {
        static final String data = "";
    }

    static final class LookupTable {
        static final String tableData = "";
    }

    static final class EncodedStrings {
        static final String encodedData = "";
    }

    static final class StringTable {
        static final String encodedData = "";
    }

    static final class TableData {
        static final String encodedTable = "";
    }

    static final class EncodedTable {
        static final String encodedTable = "";
    }

    static final class Trailer {
        static final String payload = "";
    }
}
