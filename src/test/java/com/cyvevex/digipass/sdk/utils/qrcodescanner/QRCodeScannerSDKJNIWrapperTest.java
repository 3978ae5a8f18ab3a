package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The length prefix of a decrypted Cronto image, read as the scanner reads it.
 */
public class QRCodeScannerSDKJNIWrapperTest {

    @Test
    public void aLengthPrefixOf128OrMoreGivesThatManyBytes() {
        // With version 1, the bytes 0x80 0x00 read as a two-byte length of 0x8000. The array
        // therefore holds those two bytes and 0x8000 more.
        byte[] image = new byte[2 + 0x8000];
        image[0] = (byte) 0x80;
        assertEquals(0x8000, QRCodeScannerSDKJNIWrapper.readLengthPrefixed(image, 1).length);
        // Version 25: a single length byte.
        image[0] = (byte) 0x90;
        assertEquals(0x90, QRCodeScannerSDKJNIWrapper.readLengthPrefixed(image, 25).length);
    }
}
