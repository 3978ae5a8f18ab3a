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

}
