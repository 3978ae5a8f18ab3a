package com.cyvevex.digipass.mobile.android.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cyvevex.digipass.sdk.utils.qrcodescanner.QRCodeScannerSDKActivity;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * Job 16: the activation from the image that the activation server gives, scanned with the device's camera.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanActivationTest {

    @Test
    public void theScannedQrCodeGivesTheSerialAndCodeThatActivateWithThePasswordTyped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The scanner needs a camera feature, the camera permission and a back-facing camera 0
        // before it can open the preview.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);

        Launcher launcher = Launcher.start().tap("Scan activation").waitFor(16);
        launcher.tap("Scan");
        Intent request = shadowOf(launcher.activity).getNextStartedActivityForResult().intent;
        // The profile's image format (qrCode) is handed on: the scanner reads QR codes.
        assertEquals(2, request.getIntExtra("extra_code_type", 1));
        QRCodeScannerSDKActivity scanner = Robolectric.buildActivity(QRCodeScannerSDKActivity.class, request).setup().get();
        // The camera's surface is ready, and the camera delivers a frame of the activation server's QR code.
        SurfaceView view = (SurfaceView) Launcher.find(scanner.getWindow().getDecorView(), SurfaceView.class,
                new ArrayList<>()).get(0);
        // Robolectric does not create the surface, so its callbacks are called by hand; the view
        // opens its camera from them.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(shadowOf(view).getFakeSurfaceHolder());
        }
        // The view's camera is private, so it is reached by reflection; its preview size fixes the
        // frame's size.
        Field field = view.getClass().getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(view);
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame("<QRCode><SN>VDS1234567</SN><AC>"
                + ActivationTest.SERVER.activate("VDS1234567").activationCode + "</AC></QRCode>", size.width, size.height));
        launcher.waitUntil(scanner::isFinishing, "the scan");
        // The scanner's result is handed back to the launcher as the answer to its request.
        shadowOf(launcher.activity).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        // The scanned values, and the password that the token asks for.
        launcher.tap("OK").waitFor(15).type("Create local password", "2468").type("Confirmation password", "2468")
                .tap("OK").waitFor(20);
        assertEquals("VDS1234567", AbstractStorageManager.getActiveCryptoInfo().getLabel());
    }

    /** A camera preview frame (NV21) showing this QR code. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // The code takes three quarters of the shorter edge, centred. For example, 640×480 gives a
        // side of 360 and an offset of (140, 60).
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 is width×height luma bytes followed by half as many chroma bytes, for example
        // 640×480 gives 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 is neutral chroma; every luma byte is overwritten below.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int cx = x - (width - side) / 2;
                int cy = y - (height - side) / 2;
                boolean dark = cx >= 0 && cy >= 0 && cx < side && cy < side && code.get(cx, cy);
                // Dark modules are black and everything else is white, which leaves a white margin
                // around the code.
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }
}
