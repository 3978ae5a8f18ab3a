package com.cyvevex.dp4mobile.common.managers;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Process-wide store of the values a flow gathers (serial, codes, challenges, server messages),
 * each kept under its type and the origin it came from.
 */
public final class ContextDataManager
{
	/**
	 * What a stored value is.
	 */
	public enum Type
	{
		USER_ID, CHALLENGE, CHALLENGE_KEY, ERC, ACTIVATION_PASSWORD, ACTIVATION_CODE, AUTHORIZATION_CODE,
		SERIAL_NUMBER, REGISTRATION_ID, FULL_ACTIVATION_DATA, LICENSE_ACTIVATION_MESSAGE,
		INSTANCE_ACTIVATION_MESSAGE, SECURE_CHANNEL_MESSAGE, SECURE_CHANNEL_ACTION_ID, CLIENT_NONCE,
		ZALTENOR_CLIENT_INITIAL_VECTOR, ZALTENOR_ENCRYPTED_SERVER_NONCE, TRANSACTION_LIST,
		SELECTED_TRANSACTION, DATA_FIELDS
	}

	/**
	 * Where a stored value came from.
	 */
	public enum Origin
	{
		UI, SCANNER, SERVER, NOTIFICATION, AUTOLAUNCH
	}

	/**
	 * The values by type, then by origin.
	 */
	private static final Map<Type, Map<Origin, Object>> values = new EnumMap<>(Type.class);

	private ContextDataManager()
	{
	}

	/**
	 * Starts the process with an empty store.
	 */
	public static synchronized void initialize()
	{
		values.clear();
	}

	/**
	 * Stores a value under its type and origin; the latest value stored for a type is the one found first
	 * when no origin is asked for.
	 */
	public static synchronized void setValue(Object value, Type type, Origin origin)
	{
		Map<Origin, Object> byOrigin = values.get(type);
		if (byOrigin == null)
		{
			byOrigin = new LinkedHashMap<>();
			values.put(type, byOrigin);
		}
		// Removing before putting moves this origin to the end of the LinkedHashMap, so the last
		// entry is always the latest value stored. Putting an existing key alone keeps its old
		// place. Example: UI, then SERVER, then UI again leaves the order SERVER, UI, and
		// get(type) returns the UI value.
		byOrigin.remove(origin);
		byOrigin.put(origin, value);
	}

	/**
	 * Replaces the latest value of a type, keeping the origin it came from; a new value is stored as from the UI.
	 */
	public static synchronized void updateValue(Object value, Type type)
	{
		Origin origin = Origin.UI;
		Map<Origin, Object> byOrigin = values.get(type);
		if (byOrigin != null)
		{
			// The loop ends on the last key, which is the origin of the latest value. It stays UI
			// when the type has nothing stored.
			for (Origin o : byOrigin.keySet())
			{
				origin = o;
			}
		}
		setValue(value, type, origin);
	}

	/**
	 * Returns the value of a type from the first of the origins that holds one, or the latest value of any origin
	 * when none is given; null when there is none.
	 */
	public static synchronized Object get(Type type, Origin... origins)
	{
		Map<Origin, Object> byOrigin = values.get(type);
		if (byOrigin == null)
		{
			return null;
		}
		// A caller can pass an explicit null array as well as no origins; both mean "latest of any
		// origin".
		if (origins == null || origins.length == 0)
		{
			Object latest = null;
			for (Object value : byOrigin.values())
			{
				latest = value;
			}
			return latest;
		}
		for (Origin origin : origins)
		{
			// containsKey, not a null check on get: a null stored under an earlier origin is
			// returned and ends the search.
			if (byOrigin.containsKey(origin))
			{
				return byOrigin.get(origin);
			}
		}
		return null;
	}

	/**
	 * Forgets every stored value.
	 */
	public static synchronized void clear()
	{
		values.clear();
	}

	/**
	 * Forgets the values of one type, whatever their origin.
	 */
	public static synchronized void clear(Type type)
	{
		values.remove(type);
	}
}
