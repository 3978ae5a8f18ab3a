/*
 * Derives the identity strings the shared key manager asks for. The default key comes from the
 * Android ID and, when READ_PHONE_STATE is granted, the telephony device ID. The other keys are
 * device-binding fingerprints from the SDK. Each fingerprint method passes the same fixed pair of
 * hex values through ResponseCalculator.computeResponse as the binding input and turns an SDK
 * binding error into a ControllerException built from its error code. The PIN key is simply the
 * alternate key.
 */
package app.platform.security;

import android.Manifest;
import android.content.pm.PackageManager;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDKException;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.DigipassAuthManager;

/**
 * Device identity and binding keys; install() registers it as the AbstractKeyManager.
 */
public class DeviceIdProvider extends AbstractKeyManager {
	@Override
	protected String getPinKey() throws ControllerException {
		// A null or exception from getAlternateKey() passes straight through.
		return getAlternateKey();
	}

	/**
	 * Without READ_PHONE_STATE, only getAndroidId() is returned; with it, getDeviceId() is appended, or "unknown" if
	 * reading it throws SecurityException.
	 */
	@Override
	protected String getDefaultKey() {
		// The permission is checked on the current activity, so a current activity must exist when
		// this runs.
		if (DPMobileApplication.getCurrentActivity().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			return DPMobileApplication.getAndroidId();
		}

		StringBuffer keyBuffer = new StringBuffer();
		// No separator goes between the parts, so the result is the Android ID with the second
		// value directly after it.
		keyBuffer.append(DPMobileApplication.getAndroidId());

		try {
			keyBuffer.append(DPMobileApplication.getTelephonyDeviceId());
		} catch (SecurityException e) {
			keyBuffer.append("unknown");
		}

		return keyBuffer.toString();

	}

	@Override
	protected String getKeyFromServerValue(String serverMeasuredValue) throws ControllerException {
		try {
			com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingParams params = new com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingParams(
					com.cyvevex.dp4mobile.common.utils.ResponseCalculator.computeResponse(
							"BF3E6C7121ADF171581A5C4355A5EFC4",
							"859DAC346C747AA9891A90FA8E6B15CBE12A117DCB63D579CA509B3C7A820C03385CDB9180513E549F49C5275D8066BEC421643713D998A89B38D507061EF03B"),
					DPMobileApplication.getCurrentActivity());

			// Serial "device_serial" binds to the serial alone; any other value, null included,
			// binds to the Android ID alone.
			if (serverMeasuredValue != null &&
					serverMeasuredValue.equals("device_serial")) {
				params.setAndroidIdUsed(false);
				params.setSerialUsed(true);
			} else {
				params.setAndroidIdUsed(true);
				params.setSerialUsed(false);
			}

			return com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBinding.getFingerprint(params);
		} catch (DeviceBindingSDKException e) {
			// The SDK error code is mapped through buildResultFromCode into the
			// ControllerException.
			throw new ControllerException(DigipassAuthManager.buildResultFromCode(e.getErrorCode()));
		}
	}

	@Override
	protected String getKeyFromAltServerValue(String serverMeasuredValue) throws ControllerException {
		try {
			com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingParams params = new com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingParams(
					com.cyvevex.dp4mobile.common.utils.ResponseCalculator.computeResponse(
							"BF3E6C7121ADF171581A5C4355A5EFC4",
							"859DAC346C747AA9891A90FA8E6B15CBE12A117DCB63D579CA509B3C7A820C03385CDB9180513E549F49C5275D8066BEC421643713D998A89B38D507061EF03B"),
					DPMobileApplication.getCurrentActivity());

			// Unlike getKeyFromServerValue(), the Android ID is always used here; only the serial follows the value.
			params.setAndroidIdUsed(true);
			if (serverMeasuredValue != null &&
					serverMeasuredValue.equals("device_serial")) {
				// Example: "device_serial" gives the Android ID plus the serial; null or any other
				// string gives the Android ID alone.
				params.setSerialUsed(true);
			} else {
				params.setSerialUsed(false);
			}

			return com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBinding.getFingerprint(params);
		} catch (DeviceBindingSDKException e) {
			throw new ControllerException(DigipassAuthManager.buildResultFromCode(e.getErrorCode()));
		}
	}

	@Override
	protected String getAlternateKey() throws ControllerException {
		// Returns null without READ_PHONE_STATE, so getPinKey() can also return null.
		if (DPMobileApplication.getCurrentActivity().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}

		try {
			// Unlike the two methods above, no DeviceBindingParams are built here, so neither
			// setAndroidIdUsed nor setSerialUsed is applied.
			return com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBinding.getFingerprint(
					com.cyvevex.dp4mobile.common.utils.ResponseCalculator.computeResponse(
							"BF3E6C7121ADF171581A5C4355A5EFC4",
							"859DAC346C747AA9891A90FA8E6B15CBE12A117DCB63D579CA509B3C7A820C03385CDB9180513E549F49C5275D8066BEC421643713D998A89B38D507061EF03B"),
					DPMobileApplication.getCurrentActivity());
		} catch (DeviceBindingSDKException e) {
			throw new ControllerException(DigipassAuthManager.buildResultFromCode(e.getErrorCode()));
		}
	}

	public static void install() {
		// Each call replaces the registered key manager with a new instance.
		AbstractKeyManager.instance = new DeviceIdProvider();
	}
}
