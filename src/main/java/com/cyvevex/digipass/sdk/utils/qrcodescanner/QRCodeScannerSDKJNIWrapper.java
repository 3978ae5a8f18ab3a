/*
 * Bridges Java to the native QRCronto decoders. QR codes and Cronto pre-decoding go straight to
 * native calls. A Cronto result goes through three Java steps: AES-CTR decryption of the
 * pre-processed image, extraction of a length-prefixed payload, and hex encoding. Each public
 * method returns null when nothing was decoded, and ScannerView.decodeFrame relies on that to try
 * the next decoder or keep scanning.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class QRCodeScannerSDKJNIWrapper {

    public static QRCodeScannerSDKJNIResult PredecodeCrontoImage(byte[] buffer, int width, int height) { return QRCronto.predecodeCrontoImage(buffer, width, height); }

    public static String DecodeQRImage(byte[] buffer, int width, int height) { return QRCronto.decodeQRImage(buffer, width, height); }

    /**
     * Decodes a Cronto image.
     *
     * @param buffer The greyscale image.
     * @param width  The image width.
     * @param height The image height.
     * @return The Cronto image decoded as an hexadecimal string.
     */
    public static String DecodeCrontoImage(byte[] buffer, int width, int height) {
        byte[] RES_YY1_KEY = new byte[16];

        byte[] RES_YY2_IV = new byte[16];

        QRCodeScannerSDKJNIResult result = PredecodeCrontoImage(buffer, width, height);
        // A null result from the pre-decoder means no Cronto image was found in this frame.
        if (result == null)
            return null;

        try {
            byte[] payload = decryptAes(result.getProcessedCrontoImage(),
                    RES_YY1_KEY,
                    RES_YY2_IV);
            // The code-point count from the pre-decoder selects the width of the length prefix in
            // readLengthPrefixed.
            return toHexString(readLengthPrefixed(payload, result.getCodePoints()));
        }
        catch (Exception e)
        {
            // Any decryption or parsing failure is reported as "nothing decoded" rather than as an
            // error.
            return null;
        }
    }

    private static byte[] decryptAes(byte[] input, byte[] key, byte[] iv) throws
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, 0, key.length, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        // CTR mode without padding returns exactly as many bytes as it receives.
        return cipher.doFinal(input);
    }

    static byte[] readLengthPrefixed(byte[] input, final int version) {
        int offset = 0;
        int length = 0;

        // Version 25 uses a single-byte length prefix.
        if (version == 25) {
            length = input[offset++] & 0xFF;
        } else { // Otherwise the length prefix is on 2 bytes.
            // The two bytes are big-endian: 0x01 0x02 gives a length of 258, and bytes 2 to 259
            // are copied.
            length = (((input[offset++] & 0xFF) << 8) + (input[offset++] & 0xFF));
        }

        // If the length runs past the end of the input, Arrays.copyOfRange pads the copy with zero
        // bytes.
        return Arrays.copyOfRange(input, offset, length+offset);
    }

    static String toHexString(byte[] input) {
        StringBuilder result = new StringBuilder();

        for(int offset = 0; offset < input.length; ++offset) {
            // The 0xFF mask keeps negative bytes unsigned, so -1 becomes "FF" rather than a
            // sign-extended value.
            String hexValue = Integer.toHexString(0xFF & input[offset]).toUpperCase();
            int hexLength = hexValue.length();

            if (hexLength % 2 == 1) {
                // A single hex digit gets a leading zero, so 0x0A becomes "0A" and every byte
                // yields exactly two characters.
                hexValue = "0".concat(hexValue);
            }

            result.append(hexValue);
        }

        return result.toString().toUpperCase();
    }
}
