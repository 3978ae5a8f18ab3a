package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.digipass.sdk.utils.geolocation.GeolocationSDKException;
import com.cyvevex.dp4mobile.common.models.config.recording.Bounds;
import com.cyvevex.dp4mobile.common.models.config.recording.Recording;

import java.util.List;

/**
 * Checks where the device is against the authorized zones of the configuration; a platform
 * subclass locates the device and installs the single instance.
 */
public abstract class DeviceCheckManager
{
	/**
	 * Static and shared: whichever subclass assigned it last is the one getInstance returns.
	 */
	protected static DeviceCheckManager instance;

	/**
	 * Throws until a subclass assigns the static instance.
	 */
	public static DeviceCheckManager getInstance()
	{
		// Fails at once with IllegalStateException when nothing is installed, so callers never
		// receive a null manager.
		if (instance == null)
		{
			throw new IllegalStateException("DeviceCheckManager not initialized");
		}

		return instance;
	}

	/**
	 * Whether the device is found inside one of the configured authorized zones, located within
	 * the configured timeout and accuracy.
	 */
	public boolean isDetected() throws GeolocationSDKException
	{
		// The geolocation settings are read from the configuration at every check rather than kept
		// in this object.
		final Recording geolocation = AppContext.getConfiguration().getGeolocation();
		return isInAuthorizedZone(geolocation.getTimeout(), geolocation.getAccuracy(), geolocation.getAuthorizedZones());
	}

	/**
	 * Whether the location service is on.
	 */
	protected abstract boolean isLocationEnabled();

	/**
	 * Locates the device and tells whether it is inside one of the zones.
	 *
	 * @param timeout the time allowed to locate the device, in seconds
	 * @param accuracy the largest accepted inaccuracy, in meters
	 * @param zones the authorized zones
	 */
	protected abstract boolean isInAuthorizedZone(int timeout, int accuracy, List<Bounds> zones)
			throws GeolocationSDKException;
}
