package com.cyvevex.digipass.sdk.utils.qrcodescanner;

/**
 * Receives what a ScannerView finds: a decoded code, or the error that stopped the scan.
 */
public interface ScannerCallback {

    /**
     * Called on the UI thread when the scan failed.
     */
    void onExceptionThrown(Throwable e);

    /**
     * Called on the UI thread with a decoded code and its type (ScannerView.QR_CODE or
     * ScannerView.CRONTO_IMAGE).
     */
    void onScannedImage(String value, int codeType);
}
