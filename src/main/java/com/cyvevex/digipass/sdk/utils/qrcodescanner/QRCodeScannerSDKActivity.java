/*
 * Runs a full-screen camera scan and returns the decoded value through the activity result.
 * onCreate only verifies the preconditions (the CAMERA permission is granted and declared, a
 * camera exists, the native library loaded) and installs an empty container. onResume builds a
 * scanner view from the intent extras, choosing Camera2 or the legacy camera, and adds an optional
 * overlay on top. onPause releases that view, so a camera is held only while the activity is
 * resumed. Every outcome goes through closeScanner: a scanned value with RESULT_OK, the back key
 * with RESULT_CANCELED, or a QRCodeScannerSDKException packed by onExceptionThrown.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated.OverlayView;

@SuppressLint("NewApi")
public class QRCodeScannerSDKActivity extends Activity
		implements ScannerCallback {

    private FrameLayout container;
    private OverlayView overlay;
    private ScannerView scanner;
    private boolean vibrateOnScan;

    /**
     * This is set once when the class loads. A load failure is not thrown here; onCreate reports
     * it as code -4504.
     */
    private static boolean libraryLoaded = false;
    static {
        try {
            QRCronto.load();
            QRCodeScannerSDKActivity.libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            QRCodeScannerSDKActivity.libraryLoaded = false;
        }
    }

    @SuppressLint("InlinedApi")
    private boolean isCamera2Supported() {
        CameraManager manager = (CameraManager)getSystemService(Context.CAMERA_SERVICE);

        try {
            String[] cameraIds = manager.getCameraIdList();
            for (String id : cameraIds) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);

                Integer hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

                // Any camera without facing or hardware-level data ends the search with false,
                // even if a suitable back camera is listed later.
                if (facing == null || hardwareLevel == null)
                    return false;

                // Only back cameras are considered; front and external lenses are skipped.
                if (facing != CameraCharacteristics.LENS_FACING_BACK)
                    continue;

                // FULL always qualifies. LEVEL_3 is only defined from API 24, so it is checked
                // behind the version test.
                if ((hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) ||
                    (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3))
                    return true;
            }

            return false;
        }
        catch (CameraAccessException e) {
            return false;
        }
    }

    private void closeScanner() {
        // The view is nulled after release so that a later onPause or closeScanner does not
        // release it twice.
        if (this.scanner != null) {
            this.scanner.release();
            this.scanner = null;
        }
		this.finish();
    }

    public boolean isOverlayEnabled() {
        return (this.overlay != null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
			// A runtime grant is only checked when both the app's target and the device are at API
			// 23 or above. Below that, the manifest check further down is the only permission
			// test.
			if (getPackageManager().getApplicationInfo(this.getPackageName(), 0).targetSdkVersion >= 23 &&
                    android.os.Build.VERSION.SDK_INT >= 23 &&
                    this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                throw new QRCodeScannerSDKException(-4503);
            }

            if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
                throw new QRCodeScannerSDKException(-4502);

            boolean cameraPermissionDeclared = false;
            // The manifest must list CAMERA even when a runtime grant passed, otherwise code -4503
            // is raised.
            String[] permissions = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (permissions != null)
                for (String permission : permissions)
                    if (permission.equals(Manifest.permission.CAMERA))
                        cameraPermissionDeclared = true;
            if (!cameraPermissionDeclared)
                throw new QRCodeScannerSDKException(-4503);

            if (!QRCodeScannerSDKActivity.libraryLoaded)
                throw new QRCodeScannerSDKException(-4504);

            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			this.container = new FrameLayout(this);
			setContentView(this.container);
        }
        catch (Throwable t) {
			// After any failed check the result is set and the activity finishes. The container
			// stays null.
			this.onExceptionThrown(t);
        }
    }

	@Override
	public void onExceptionThrown(Throwable e) {
		QRCodeScannerSDKException exception;
		if (e instanceof QRCodeScannerSDKException)
			exception = (QRCodeScannerSDKException)e;
		else {
			// Errors that are not from the SDK are wrapped with code -4500, keeping the original
			// as the cause.
			exception = new QRCodeScannerSDKException(-4500, e);
		}

		Intent data = new Intent();
		data.putExtra("output_exception", exception);
		// Result code 2 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can
		// tell an error apart and read output_exception.
		this.setResult(2, data);

		this.closeScanner();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				this.setResult(Activity.RESULT_CANCELED);
				this.closeScanner();
				return true;
			}
			else if (keyCode == 27 ||  // KEYCODE_CAMERA
					 keyCode == 80) { // KEYCODE_FOCUS
				// Returning true consumes the camera and focus keys, so their default handling
				// does not run while the scanner is open.
				return true;
			}
		}
		catch (Exception e)
		{
			this.onExceptionThrown(e);
		}
		
		// The keys not handled above, and the back key if closing it threw, fall through to the
		// default handling.
		return super.onKeyDown(keyCode, event);
	}
	
    @Override
    protected void onPause() {
        super.onPause();

		try
		{
			if (this.scanner != null) {
				this.scanner.release();
				this.scanner = null;
			}
		}
		catch (Throwable t)
		{
			this.onExceptionThrown(t);
		}
    }

    @Override
    protected void onResume() {
        super.onResume();

        try
        {
            // The code type defaults to a Cronto image, and vibration defaults to on.
            int codeType = this.getIntent().getIntExtra("extra_code_type", ScannerView.CRONTO_IMAGE);
            this.vibrateOnScan = this.getIntent().getBooleanExtra("extra_vibrate", true);
			
			// Camera2 is only tried from API 23, and only when a back camera reports FULL or
			// LEVEL_3 support.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				this.scanner = (this.isCamera2Supported() ? new Camera2ScannerView(this) : new LegacyScannerView(this));
            else
                this.scanner = new LegacyScannerView(this);
            this.scanner.setImageScannerCallback(this);
            this.scanner.setCodeType(codeType);

            // This clears the scanner and overlay left from an earlier resume before the new ones
            // are added.
            this.container.removeAllViews();
			this.container.addView(this.scanner);

            // The overlay is created only on request. Once set, isOverlayEnabled makes
            // ScannerView.computeFramingRect decode only a centred square of the frame.
            if (this.getIntent().getBooleanExtra("extra_scanner_overlay", false)) {
                int color = this.getIntent().getIntExtra("extra_scanner_overlay_color", 0x99000000);
                this.overlay = new OverlayView(this, color);

                this.container.addView(this.overlay);
            }
        }
        catch (Throwable t)
        {
            this.onExceptionThrown(t);
        }
    }

    @Override
    public void onScannedImage(String value, int codeType) {
        try
        {
            if (this.vibrateOnScan) {
                Vibrator vibrator = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
                // The vibration lasts 100 ms.
                vibrator.vibrate(100);
            }

            Intent data = new Intent();
            // The value arrives with its type flag: a Cronto result is hex and a QR result is its
            // text, as set by ScannerView.decodeFrame.
            data.putExtra("output_result", value);
            data.putExtra("output_code_type", codeType);
			this.setResult(Activity.RESULT_OK, data);

            this.closeScanner();
        }
        catch (Throwable t)
        {
            this.onExceptionThrown(t);
        }
    }

}
