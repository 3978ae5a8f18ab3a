/*
 * Supplies the shared device-check manager with location checks: it asks for fine location
 * permission when needed, reads one location fix and tests it against the configured boxes. The
 * permission request is coordinated through the static answer monitor and asking flag, which
 * askPermission sets and answered() clears, so the activity must call answered() when the request
 * completes for a waiting background thread to go on.
 */
package app.platform.security;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.sdk.utils.geolocation.BoundingBox;
import com.cyvevex.digipass.sdk.utils.geolocation.GeoPoint;
import com.cyvevex.digipass.sdk.utils.geolocation.GeolocationSDKException;
import com.cyvevex.digipass.sdk.utils.geolocation.LocationFinder;
import com.cyvevex.dp4mobile.common.managers.DeviceCheckManager;
import com.cyvevex.dp4mobile.common.models.config.recording.Bounds;

import java.util.ArrayList;
import java.util.List;

public class GeolocationChecker extends DeviceCheckManager {
	/**
	 * The request code of the location permission, whose answer the activity hands to answered().
	 */
	public static final int PERMISSION_REQUEST = 2;

	/**
	 * Static, so one pending request is shared by all instances.
	 */
	private static final Object answer = new Object();
	private static boolean asking;

	private final Context context;

	public GeolocationChecker(Context context) {
		this.context = context;
	}

	public static void install(Context context) {
		DeviceCheckManager.instance = new GeolocationChecker(context);
	}

	/**
	 * Asks the user for the location permission when it is not granted, and waits for the answer
	 * (answered()) unless called on the UI thread, which brings it.
	 */
	private void askPermission() {
		if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			return;
		}
		final Activity activity = DPMobileApplication.getCurrentActivity();
		synchronized (answer) {
			asking = true;
			// The request is posted while the monitor is held, and wait() releases it, so an
			// answered() call cannot slip in before the wait begins and be lost.
			activity.runOnUiThread(() -> activity.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST));
			// On the main thread it never waits, since the answer needs that thread; the method
			// then returns before the user has answered.
			while (asking && Looper.myLooper() != Looper.getMainLooper()) {
				try {
					answer.wait();
				} catch (InterruptedException e) {
					// An interrupted caller returns without an answer, and the location is then
					// read with whatever permission is in place.
					return;
				}
			}
		}
	}

	/**
	 * The user has answered the location permission request.
	 */
	public static void answered() {
		synchronized (answer) {
			asking = false;
			answer.notifyAll();
		}
	}

	@Override
	protected boolean isLocationEnabled() {
		try {
			return LocationFinder.isLocationEnabled(context);
		} catch (Exception e){
			return false;
		}
	}

	@Override
	protected boolean isInAuthorizedZone(int timeout, int accuracy, List<Bounds> boundingBoxes) throws GeolocationSDKException {
		askPermission();
		GeoPoint currentLocation =
				LocationFinder.getCurrentLocation(timeout, context, accuracy);
		// A fix less precise than requested is refused: asking for 50 and getting 80 returns false
		// even inside a box.
		if (currentLocation.getAccuracy() > accuracy) {
			return false;
		}

		List<BoundingBox> boxes = new ArrayList<>();
		for (Bounds bounds : boundingBoxes) {
			// Each Bounds maps to the SDK box in bottom, left, top, right order.
			boxes.add(new BoundingBox(bounds.getBottom(), bounds.getLeft(), bounds.getTop(), bounds.getRight()));
		}

		return LocationFinder.isInsideAnyBox(currentLocation, boxes);
	}
}
