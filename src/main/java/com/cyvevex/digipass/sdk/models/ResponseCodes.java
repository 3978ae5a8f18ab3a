package com.cyvevex.digipass.sdk.models;

/**
 * Static class holding a list of server response codes
 */
public final class ResponseCodes {


    /**
     * Server response code
     */
    public static final byte[] CODE_A0 = new byte[] { (byte) 0xA0 };
    /**
     * Server response code
     */
    public static final byte[] CODE_A1 = new byte[] { (byte) 0xA1 };
    /**
     * Server response code
     */
    public static final byte[] CODE_B0 = new byte[] { (byte) 0xB0 };
    /**
     * Server response code
     */
    public static final byte[] CODE_B1 = new byte[] { (byte) 0xB1 };
    /**
     * Server response code
     */
    public static final byte[] CODE_B2 = new byte[] { (byte) 0xB2 };
    /**
     * Server response code
     */
    public static final byte[] CODE_B3 = new byte[] { (byte) 0xB3 };
    /**
     * Label of the key that encrypts a request's data
     */
    public static final byte[] encryptionLabel = new byte[] { (byte) 0xC0 };
    /**
     * Label of the key that signs a request
     */
    public static final byte[] secretLabel = new byte[] { (byte) 0xC1 };
    /**
     * Label of the key that checks a message's signature
     */
    public static final byte[] blockLabel = new byte[] { (byte) 0xD0 };
    /**
     * Label of the key that checks a message's signature, from the extra key
     */
    public static final byte[] protectedBlockLabel = new byte[] { (byte) 0xD1 };
    /**
     * Label of the key that decrypts a message's data
     */
    public static final byte[] modelLabel = new byte[] { (byte) 0xE0 };
    /**
     * Label of the key that decrypts a message's data, from the extra key
     */
    public static final byte[] protectedModelLabel = new byte[] { (byte) 0xE1 };
}
