package com.cyvevex.dp4mobile.common.managers;

import java.util.EnumMap;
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
}
