package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.List;

/**
 * Scans through the original camera API (android.hardware.Camera): the back camera previews on
 * this view, and each preview frame's luminance plane, cropped to the framing rectangle, is
 * decoded on a worker thread, one frame at a time, until a code is found.
 */
@SuppressWarnings("deprecation")
class LegacyScannerView extends ScannerView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private Camera camera;

    /** Set while a frame is decoded, and kept once a code is found. */
    private volatile boolean busy = false;

    LegacyScannerView(Activity activity) {
        super(activity);
        this.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            int cameraId = -1;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                    break;
                }
            }
            if (cameraId < 0)
                throw new QRCodeScannerSDKException(-4502);

            this.camera = Camera.open(cameraId);

            // The preview turns with the screen: the sensor's mounting angle less the display's
            // rotation.
            int degrees = 0;
            switch (this.activity.getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
                default: break;
            }
            this.camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);

            Camera.Parameters parameters = this.camera.getParameters();
            Camera.Size size = this.choosePreviewSize(parameters.getSupportedPreviewSizes());
            if (size != null)
                parameters.setPreviewSize(size.width, size.height);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            this.camera.setParameters(parameters);

            this.camera.setPreviewDisplay(holder);
            this.camera.setPreviewCallback(this);
            this.camera.startPreview();
        } catch (Throwable t) {
            this.reportError(t);
        }
    }

    /**
     * The preview size whose shape is closest to this view's (or the screen's, before layout).
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        if (sizes == null)
            return null;
        float viewWidth = (this.getWidth() > 0) ? this.getWidth() : this.getResources().getDisplayMetrics().widthPixels;
        float viewHeight = (this.getHeight() > 0) ? this.getHeight() : this.getResources().getDisplayMetrics().heightPixels;
        float target = this.aspectRatio(viewWidth, viewHeight);

        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            if (best == null ||
                    Math.abs(this.aspectRatio(size.width, size.height) - target) < Math.abs(this.aspectRatio(best.width, best.height) - target))
                best = size;
        }
        return best;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.release();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (this.busy || data == null)
            return;
        this.busy = true;

        try {
            // The preview is NV21: its first width x height bytes are the luminance plane.
            Camera.Size size = camera.getParameters().getPreviewSize();
            final Rect frame = this.computeFramingRect(size.width, size.height);
            final byte[] image = this.cropImage(data, size.width, size.height, frame);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        busy = decodeFrame(image, frame.width(), frame.height());
                    } catch (Throwable t) {
                        reportError(t);
                    }
                }
            }).start();
        } catch (Throwable t) {
            this.reportError(t);
        }
    }

    @Override
    protected void release() {
        this.callback = null;
        if (this.camera != null) {
            this.camera.setPreviewCallback(null);
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
        }
    }
}
