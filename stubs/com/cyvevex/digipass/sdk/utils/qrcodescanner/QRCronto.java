package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stands in for the native image-code decoder libQRCronto.so (the JNI functions behind
 * QRCodeScannerSDKJNIWrapper), which cannot be had in this build. QR codes are decoded for real
 * with ZXing (com.google.zxing:core). Cronto images are a format that no served library reads, so
 * none is ever found in a frame.
 */
public final class QRCronto {

    private QRCronto() {
    }

    /**
     * Stands in for System.loadLibrary("QRCronto"): the decoder is Java code, so this only checks
     * that it is there, and fails as a missing library does when it is not.
     *
     * @throws UnsatisfiedLinkError when the ZXing classes are missing
     */
    public static void load() {
        try {
            Class.forName("com.google.zxing.qrcode.QRCodeReader");
        } catch (ClassNotFoundException e) {
            throw new UnsatisfiedLinkError("QR code decoder not found: " + e.getMessage());
        }
    }

    /**
     * Stands in for the native PredecodeCrontoImage, which finds a Cronto image in a greyscale
     * frame: no decoder for that format is available, so nothing is found.
     *
     * @return null
     */
    public static QRCodeScannerSDKJNIResult predecodeCrontoImage(byte[] buffer, int w, int h) {
        return null;
    }

    /**
     * Stands in for the native DecodeQRImage: reads the QR code in a greyscale image (one byte per
     * pixel, row after row).
     *
     * @param buffer the image
     * @param w      its width
     * @param h      its height
     * @return the code's text, or null when the image holds no readable QR code
     */
    public static String decodeQRImage(byte[] buffer, int w, int h) {
        LuminanceSource source = new PlanarYUVLuminanceSource(buffer, w, h, 0, 0, w, h, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new QRCodeReader().decode(bitmap, hints).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
