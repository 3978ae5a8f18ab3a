package com.cyvevex.digipass.sdk.obfuscated;

/**
 * The changing state of a token, kept in its dynamic vector; and holders of the encoded table
 * chunks that DigipassTableCache reads.
 */
public final class BlockBuffer {

    /**
     * 0 not activated, 1 active, 2 locked (keys wiped), 3 active after a lock-out that keeps the
     * keys, 4 waiting for the server's confirmation.
     */
    public byte verifyStatus;

    /**
     * Wrong passwords still allowed.
     */
    public byte remainingTries;

    /**
     * Wrong activation codes still allowed on a reactivation.
     */
    public byte remainingActivationTries;

    /**
     * Fixed values set on a fresh activation.
     */
    public byte statusA;
    public byte statusB;
    public byte statusL;

    /**
     * The version of the stored key material (7 is current) and of the format (the static
     * vector's for formats above 7).
     */
    public byte keyVersion;
    public byte formatVersion;

    /**
     * The platform code found at activation.
     */
    public byte owner;

    /**
     * The types of the token key and of the extra key sent by the server.
     */
    public byte keyType;
    public byte extraKeyType;

    /**
     * Set once a password was set for a token of a format above 7 (before that only the empty
     * password is accepted).
     */
    public boolean pinChanged;

    /**
     * Set when the caller's extra data enters the password key.
     */
    public boolean useExtraData;

    /**
     * Set when the token holds the extra key.
     */
    public boolean hasExtraKey;

    /**
     * Set once a multi-device activation started; the protected session key is then kept.
     */
    public boolean activationStarted;

    /**
     * Set when the activation used a derivation key instead of a password.
     */
    public boolean derivationKeyUsed;

    /**
     * The password check value (4 bytes).
     */
    public byte[] passwordCheck = new byte[4];

    /**
     * The token key of the first slot, and of the second, each encrypted under the password key.
     */
    public byte[] wrappedKey = new byte[16];
    public byte[] secondWrappedKey = new byte[16];

    /**
     * The session key under the password-derived key, and the extra key likewise.
     */
    public byte[] protectedKey;
    public byte[] wrappedExtraKey;

    /**
     * Plain keys while a call runs; never stored.
     */
    public byte[] workKey = new byte[16];
    public byte[] secondWorkKey = new byte[16];
    /**
     * These start null, unlike workKey and secondWorkKey, so a reader must not assume they hold a
     * value between calls.
     */
    public byte[] ready;
    public byte[] unwrappedKey;
    public byte[] unwrappedExtraKey;
    public byte[] keyData;
    public byte[] derivedKey;
    public byte[] sessionKey;
    public byte[] pinData;
    public byte[] pukData;
    public byte[] seed;
    public byte[] vector;

    /*
     * The encoded chunks of lookup table B. The table data is not part of this source: the
     * chunks are empty.
     */
    static final class TableHolder {
        static final String hexTable = "";
    }

    static final class HexTable {
        static final String hexData = "";
    }

    static final class ConstantsHolder {
        static final String payload = "";
    }

    static final class Tables {
        static final String encodedTable = "";
    }

    static final class Tables2 {
        static final String table = "";
    }

    static final class EncodedTable {
        static final String encodedData = "";
    }

    static final class Trailer {
        static final String hexDump = "";
    }
}
