package app.platform.security;

import android.content.Context;

import com.cyvevex.digipass.sdk.utils.geolocation.BoundingBox;
import com.cyvevex.digipass.sdk.utils.geolocation.GeoPoint;
import com.cyvevex.digipass.sdk.utils.geolocation.GeolocationSDKException;
import com.cyvevex.digipass.sdk.utils.geolocation.LocationFinder;
import com.cyvevex.dp4mobile.common.managers.DeviceCheckManager;
import com.cyvevex.dp4mobile.common.models.config.recording.Bounds;

import java.util.ArrayList;
import java.util.List;

public class GeolocationChecker extends DeviceCheckManager {
	private final Context context;

	public GeolocationChecker(Context context) {
		this.context = context;
	}

	public static void install(Context context) {
		DeviceCheckManager.instance = new GeolocationChecker(context);
	}

	@Override
	protected boolean isLocationEnabled() {
		try {
			return LocationFinder.isLocationEnabled(context);
		} catch (Exception e){
			return false;
		}
	}

	/**
	 * Returns false when the reported accuracy value is greater than the allowed accuracy;
	 * otherwise checks the location against the boxes.
	 */
	@Override
	protected boolean isInAuthorizedZone(int timeout, int accuracy, List<Bounds> boundingBoxes) throws GeolocationSDKException {
		GeoPoint currentLocation =
				LocationFinder.getCurrentLocation(timeout, context, (double) accuracy);
		if (currentLocation.getAccuracy() > accuracy) {
			return false;
		}

		List<BoundingBox> boxes = new ArrayList<>();
		for (Bounds bounds : boundingBoxes) {
			BoundingBox box =
					new BoundingBox(bounds.getBottom(), bounds.getLeft(), bounds.getTop(), bounds.getRight());
			boxes.add(box);
		}

		return LocationFinder.isInsideAnyBox(currentLocation, boxes);
	}
}
