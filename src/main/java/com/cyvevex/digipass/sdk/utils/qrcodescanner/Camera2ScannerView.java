package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Scans through the camera2 API: the back camera previews on this view and feeds an image reader,
 * and each frame's luminance plane, cropped to the framing rectangle, is decoded on the camera
 * thread (frames that arrive meanwhile are dropped) until a code is found.
 */
@SuppressLint({"NewApi", "MissingPermission"})
class Camera2ScannerView extends ScannerView implements SurfaceHolder.Callback {

    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private CameraDevice device;
    private CameraCaptureSession session;
    private ImageReader reader;

    /** Set once a code is found, so no later frame is decoded. */
    private volatile boolean found = false;

    Camera2ScannerView(Activity activity) {
        super(activity);
        // The surface callbacks drive the whole cycle: the camera opens on creation and is
        // released on destruction.
        this.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        try {
            CameraManager manager = (CameraManager) this.activity.getSystemService(Context.CAMERA_SERVICE);
            String cameraId = null;
            CameraCharacteristics characteristics = null;
            // The first back-facing camera is taken; with none, the result is -4502.
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics candidate = manager.getCameraCharacteristics(id);
                Integer facing = candidate.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    characteristics = candidate;
                    break;
                }
            }
            if (cameraId == null)
                throw new QRCodeScannerSDKException(-4502);

            // A null map or an empty size list throws here and is reported through the catch
            // below.
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size size = this.chooseSize(map.getOutputSizes(ImageFormat.YUV_420_888));

            // All camera callbacks and frame decoding run on this thread, off the UI thread.
            this.cameraThread = new HandlerThread("QRCodeScanner");
            this.cameraThread.start();
            this.cameraHandler = new Handler(this.cameraThread.getLooper());

            // At least 2 images are needed for acquireLatestImage to drop older frames.
            this.reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
            this.reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader imageReader) {
                    onFrame(imageReader);
                }
            }, this.cameraHandler);

            // The preview buffers take the reader's size; the camera opens once the surface has it.
            holder.setFixedSize(size.getWidth(), size.getHeight());
            // These are final copies for the Runnable, which runs later on the UI thread.
            final String openId = cameraId;
            final CameraManager openManager = manager;
            this.post(new Runnable() {
                @Override
                public void run() {
                    openCamera(openManager, openId, holder.getSurface());
                }
            });
        } catch (Throwable t) {
            // Everything, including -4502, goes to reportError, and the camera is not opened.
            this.reportError(t);
        }
    }

    /**
     * The largest size, up to 1920 x 1080, whose shape is closest to this view's (or the
     * screen's, before layout).
     */
    private Size chooseSize(Size[] sizes) {
        float viewWidth = (this.getWidth() > 0) ? this.getWidth() : this.getResources().getDisplayMetrics().widthPixels;
        float viewHeight = (this.getHeight() > 0) ? this.getHeight() : this.getResources().getDisplayMetrics().heightPixels;
        float target = this.aspectRatio(viewWidth, viewHeight);

        // The first size is replaced by any size within the limit. If none fits, it is returned as
        // it is.
        Size best = sizes[0];
        for (Size size : sizes) {
            // The long product avoids overflow. 1920 x 1080 is allowed; 2560 x 1440 is skipped.
            if ((long) size.getWidth() * size.getHeight() > 1920L * 1080L)
                continue;
            float difference = Math.abs(this.aspectRatio(size.getWidth(), size.getHeight()) - target);
            float bestDifference = Math.abs(this.aspectRatio(best.getWidth(), best.getHeight()) - target);
            // On an equal shape difference, the larger area wins.
            if ((long) best.getWidth() * best.getHeight() > 1920L * 1080L || difference < bestDifference ||
                    (difference == bestDifference && size.getWidth() * size.getHeight() > best.getWidth() * best.getHeight()))
                best = size;
        }
        return best;
    }

    private void openCamera(CameraManager manager, String cameraId, final Surface previewSurface) {
        // The reader is null when the view was released before this posted call ran.
        if (this.reader == null)
            return;
        try {
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // A view released while the camera was opening closes it at once.
                    if (reader == null) {
                        camera.close();
                        return;
                    }
                    device = camera;
                    startSession(previewSurface);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                    // Clearing the field stops release from closing the camera twice and stops a
                    // pending session from being used.
                    device = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    device = null;
                    reportError(new QRCodeScannerSDKException(-4500));
                }
            }, this.cameraHandler);
        } catch (Throwable t) {
            this.reportError(t);
        }
    }

    private void startSession(final Surface previewSurface) {
        try {
            final Surface readerSurface = this.reader.getSurface();
            this.device.createCaptureSession(Arrays.asList(previewSurface, readerSurface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession captureSession) {
                    // The device is null when it was disconnected or failed while the session was
                    // being configured.
                    if (device == null)
                        return;
                    session = captureSession;
                    try {
                        CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        request.addTarget(previewSurface);
                        request.addTarget(readerSurface);
                        request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        // No capture callback is needed: frames arrive through the reader's
                        // listener.
                        captureSession.setRepeatingRequest(request.build(), null, cameraHandler);
                    } catch (CameraAccessException | IllegalStateException e) {
                        reportError(e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession captureSession) {
                    reportError(new QRCodeScannerSDKException(-4500));
                }
            }, this.cameraHandler);
        } catch (Throwable t) {
            this.reportError(t);
        }
    }

    /**
     * Decodes the latest frame's luminance plane, copied row by row without the row padding.
     */
    private void onFrame(ImageReader imageReader) {
        // The image is acquired and closed even after a code is found, so the reader's two buffers
        // keep being freed.
        Image image = imageReader.acquireLatestImage();
        if (image == null)
            return;
        try {
            if (this.found)
                return;
            int width = image.getWidth();
            int height = image.getHeight();
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int rowStride = plane.getRowStride();
            // The row stride can exceed the width. With width 640 and stride 704, row 1 starts at
            // 704 in the buffer and at 640 in the array.
            byte[] luminance = new byte[width * height];
            for (int row = 0; row < height; row++) {
                buffer.position(row * rowStride);
                buffer.get(luminance, row * width, width);
            }

            Rect frame = this.computeFramingRect(width, height);
            // This stays false on a miss, so the next frame is tried.
            this.found = this.decodeFrame(this.cropImage(luminance, width, height, frame), frame.width(), frame.height());
        } catch (Throwable t) {
            this.reportError(t);
        } finally {
            image.close();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.release();
    }

    @Override
    protected void release() {
        // The callback is cleared first, before the camera objects are closed.
        this.callback = null;
        if (this.session != null) {
            this.session.close();
            this.session = null;
        }
        if (this.device != null) {
            this.device.close();
            this.device = null;
        }
        // A null reader is what openCamera and onOpened check to tell that the view was released.
        if (this.reader != null) {
            this.reader.close();
            this.reader = null;
        }
        if (this.cameraThread != null) {
            // quitSafely lets the messages already queued run before the thread ends.
            this.cameraThread.quitSafely();
            this.cameraThread = null;
        }
    }
}
