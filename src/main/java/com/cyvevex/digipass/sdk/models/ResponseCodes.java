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
}
