package app.platform.security;

import android.content.Context;

import com.cyvevex.digipass.sdk.utils.geolocation.GeolocationSDKException;
import com.cyvevex.dp4mobile.common.managers.e_2;

import java.util.ArrayList;
import java.util.List;

public class GeolocationChecker extends e_2 {
	private final Context context;

	public GeolocationChecker(Context context) {
		this.context = context;
	}

	public static void install(Context context) {
		e_2.a = new GeolocationChecker(context);
	}

	@Override
	protected boolean c() {
		try {
			return com.cyvevex.digipass.sdk.utils.geolocation.a_2.p(context);
		} catch (Exception e){
			return false;
		}
	}

	/**
	 * Returns false when the reported accuracy value is greater than the allowed accuracy;
	 * otherwise checks the location against the boxes.
	 */
	@Override
	protected boolean e(int timeout, int accuracy, List<com.cyvevex.dp4mobile.common.models.a.j.a_2> boundingBoxes) throws GeolocationSDKException {
		com.cyvevex.digipass.sdk.utils.geolocation.c_2 currentLocation =
				com.cyvevex.digipass.sdk.utils.geolocation.a_2.n(timeout, context, (double) accuracy);
		if (currentLocation.a() > accuracy) {
			return false;
		}

		List<com.cyvevex.digipass.sdk.utils.geolocation.b_2> boxes = new ArrayList<>();
		for (com.cyvevex.dp4mobile.common.models.a.j.a_2 bounds : boundingBoxes) {
			com.cyvevex.digipass.sdk.utils.geolocation.b_2 box =
					new com.cyvevex.digipass.sdk.utils.geolocation.b_2(bounds.c(), bounds.d(), bounds.b(), bounds.a());
			boxes.add(box);
		}

		return com.cyvevex.digipass.sdk.utils.geolocation.a_2.o(currentLocation, boxes);
	}
}
