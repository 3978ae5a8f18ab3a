package com.cyvevex.digipass.sdk.utils.qrcodescanner;

/**
 * What the native decoder finds in a Cronto image: the image's encrypted content and the code
 * points that select the length-prefix format of the decrypted payload.
 */
public class QRCodeScannerSDKJNIResult {

    private final byte[] processedCrontoImage;
    private final int codePoints;

    public QRCodeScannerSDKJNIResult(byte[] processedCrontoImage, int codePoints) {
        this.processedCrontoImage = processedCrontoImage;
        this.codePoints = codePoints;
    }

    public byte[] getProcessedCrontoImage() {
        return processedCrontoImage;
    }

    public int getCodePoints() {
        return codePoints;
    }
}
