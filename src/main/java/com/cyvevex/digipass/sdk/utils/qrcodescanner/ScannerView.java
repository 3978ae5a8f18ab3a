package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceView;

/**
 * Base class for camera previews that hands decoded codes to a ScannerCallback.
 */
@SuppressLint("NewApi")
public abstract class ScannerView extends SurfaceView {

    protected Activity activity;
    protected ScannerCallback callback;
    protected int codeType;
    protected boolean overlayEnabled = false;

    /**
     * Code type flag: a Cronto image, returned as hexadecimal (the form that
     * XmlResponseParser.parseQrCode reads back for type 1).
     */
    public static final int CRONTO_IMAGE = 1;

    /**
     * Code type flag: a QR code, returned as its text.
     */
    public static final int QR_CODE = 2;
	
    public ScannerView(Activity context) {
        super(context);
		this.activity = context;

        this.setFilterTouchesWhenObscured(true);
    }

    protected abstract void release();

    /**
     * The result is always at least 1, since the larger side is divided by the smaller.
     */
    protected float aspectRatio(float x, float y) {
        float min = Math.min(x, y);

        return Math.max(x, y) / min;
    }

    /**
     * Returns the device's natural orientation: for example, landscape at rotation 0 means a
     * landscape-native device.
     */
    protected int getDeviceDefaultOrientation() {
        Configuration config = this.getResources().getConfiguration();
        int rotation = this.activity.getWindowManager().getDefaultDisplay().getRotation();

        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT))
        {
            return Configuration.ORIENTATION_LANDSCAPE;
        }

        return Configuration.ORIENTATION_PORTRAIT;
    }

    public void setCodeType(int codeType) {
        this.codeType = codeType;
    }
	
	public void setImageScannerCallback(ScannerCallback callback) {
		this.callback = callback;
	}

    /**
     * Without an overlay the whole frame is used; with one, a centered square is used. For
     * 1080x1920 the side is 960, at left=60, top=480; for 400x1000 it is 400, at left=0, top=300.
     */
    protected Rect computeFramingRect(int width, int height) {
        int left = 0;
        int top = 0;
        int right = width;
        int bottom = height;

        // This cast fails when the view is hosted by any activity other than
        // QRCodeScannerSDKActivity.
        QRCodeScannerSDKActivity activity = (QRCodeScannerSDKActivity)this.activity;
        if (activity.isOverlayEnabled()) {
            int minDimension = Math.min(width, height);
            int maxDimension = Math.max(width, height);

            // When framing rect is too large, cap it.
            int desiredMaximumSize = (maxDimension / 2 > minDimension ? 2 * minDimension : maxDimension);
            desiredMaximumSize = desiredMaximumSize / 2;

            left = (width - desiredMaximumSize) / 2;
            top = (height - desiredMaximumSize) / 2;
            right = left + desiredMaximumSize;
            bottom = top + desiredMaximumSize;
        }

        return new Rect(left, top, right, bottom);
    }

    /**
     * The input is one byte per pixel in row-major order with a stride equal to width, as in the Y
     * plane, and clipRect must lie within width x height.
     */
    protected byte[] cropImage(byte[] data, int width, int height, Rect clipRect) {
        byte[] croppedData = new byte[clipRect.width() * clipRect.height()];

        for (int y = clipRect.top; y < clipRect.bottom; ++y) {
            int indexOffset = y * width;
            int croppedOffset = (y - clipRect.top) * clipRect.width();

            for (int x = clipRect.left; x < clipRect.right; ++x)
                croppedData[croppedOffset + (x - clipRect.left)] = data[indexOffset + x];
        }

        return croppedData;
    }

    /**
     * Decodes a greyscale image with the decoders that the code type selects (a sum of the flags
     * QR_CODE and CRONTO_IMAGE) and hands the first value found, with the flag of its type, to the
     * callback on the UI thread.
     *
     * @return true when a value was found
     */
    protected boolean decodeFrame(byte[] image, int width, int height) {
        String value = null;
        int type = 0;
        if ((this.codeType & QR_CODE) != 0) {
            value = QRCodeScannerSDKJNIWrapper.DecodeQRImage(image, width, height);
            type = QR_CODE;
        }
        if (value == null && (this.codeType & CRONTO_IMAGE) != 0) {
            value = QRCodeScannerSDKJNIWrapper.DecodeCrontoImage(image, width, height);
            type = CRONTO_IMAGE;
        }
        if (value == null)
            return false;

        final String result = value;
        final int resultType = type;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A released view has no callback, so a late result is dropped.
                if (callback != null)
                    callback.onScannedImage(result, resultType);
            }
        });
        return true;
    }

    /**
     * Hands an error met on a camera thread to the callback on the UI thread.
     */
    protected void reportError(final Throwable t) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                    callback.onExceptionThrown(t);
            }
        });
    }

}
