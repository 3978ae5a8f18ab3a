package app.platform.security;

import android.Manifest;
import android.content.pm.PackageManager;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDKException;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.f_2;
import com.cyvevex.dp4mobile.common.managers.r;

/**
 * Device identity and binding keys; install() registers it in f_2.a.
 */
public class DeviceIdProvider extends f_2 {
	@Override
	protected String n() throws ControllerException {
		return m();
	}

	/**
	 * Without READ_PHONE_STATE, only b() is returned; with it, d() is appended, or "unknown" if
	 * reading it throws SecurityException.
	 */
	@Override
	protected String l() {
		if (b.c.c.a_2.a(DPMobileApplication.a(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			return DPMobileApplication.b();
		}

		StringBuffer keyBuffer = new StringBuffer();
		keyBuffer.append(DPMobileApplication.b());

		try {
			keyBuffer.append(DPMobileApplication.d());
		} catch (SecurityException e) {
			keyBuffer.append("unknown");
		}

		return keyBuffer.toString();

	}

	@Override
	protected String i(String serverMeasuredValue) throws ControllerException {
		try {
			com.cyvevex.digipass.sdk.utils.devicebinding.b_2 params = new com.cyvevex.digipass.sdk.utils.devicebinding.b_2(
					com.cyvevex.dp4mobile.common.utils.ResponseCalculator.computeResponse(
							"BF3E6C7121ADF171581A5C4355A5EFC4",
							"859DAC5FEF2C65E8F9E19A27556ED9A71B33BC56C6D6AC1C9AFE64E6E828EF49920854AE9C39A56DD437E42FB89ECA51D0641A72A223BBFBE12AAA2D22DD84A3"),
					DPMobileApplication.a());

			// Serial "device_serial" gives e(false), f(true); any other value, null included,
			// gives e(true), f(false).
			if (serverMeasuredValue != null &&
					serverMeasuredValue.equals("device_serial")) {
				params.e(false);
				params.f(true);
			} else {
				params.e(true);
				params.f(false);
			}

			return com.cyvevex.digipass.sdk.utils.devicebinding.a_2.e(params);
		} catch (DeviceBindingSDKException e) {
			throw new ControllerException(r.r(e.a()));
		}
	}

	@Override
	protected String k(String serverMeasuredValue) throws ControllerException {
		try {
			com.cyvevex.digipass.sdk.utils.devicebinding.b_2 params = new com.cyvevex.digipass.sdk.utils.devicebinding.b_2(
					com.cyvevex.dp4mobile.common.utils.ResponseCalculator.computeResponse(
							"BF3E6C7121ADF171581A5C4355A5EFC4",
							"859DAC5FEF2C65E8F9E19A27556ED9A71B33BC56C6D6AC1C9AFE64E6E828EF49920854AE9C39A56DD437E42FB89ECA51D0641A72A223BBFBE12AAA2D22DD84A3"),
					DPMobileApplication.a());

			// Unlike i(), e is always true here; only f follows the serial value.
			params.e(true);
			if (serverMeasuredValue != null &&
					serverMeasuredValue.equals("device_serial")) {
				params.f(true);
			} else {
				params.f(false);
			}

			return com.cyvevex.digipass.sdk.utils.devicebinding.a_2.e(params);
		} catch (DeviceBindingSDKException e) {
			throw new ControllerException(r.r(e.a()));
		}
	}

	@Override
	protected String m() throws ControllerException {
		// Returns null without READ_PHONE_STATE, so n() can also return null.
		if (b.c.c.a_2.a(DPMobileApplication.a(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}

		try {
			return com.cyvevex.digipass.sdk.utils.devicebinding.a_2.d(
					com.cyvevex.dp4mobile.common.utils.ResponseCalculator.computeResponse(
							"BF3E6C7121ADF171581A5C4355A5EFC4",
							"859DAC5FEF2C65E8F9E19A27556ED9A71B33BC56C6D6AC1C9AFE64E6E828EF49920854AE9C39A56DD437E42FB89ECA51D0641A72A223BBFBE12AAA2D22DD84A3"),
					DPMobileApplication.a());
		} catch (DeviceBindingSDKException e) {
			throw new ControllerException(r.r(e.a()));
		}
	}

	public static void install() {
		DeviceIdProvider keyManager = new DeviceIdProvider();
		f_2.a = keyManager;
	}
}
