package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.managers.activation2.FlowBase;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionData;
import com.cyvevex.dp4mobile.common.models.view.SessionRules;

/**
 * What the multi-device activation works with: the flow that runs it, the account being
 * registered and the crypto user that the licence computes for.
 */
public final class SessionManager
{
	private static final SessionManager instance = new SessionManager();

	private SessionManager()
	{
	}

	public static SessionManager getInstance()
	{
		return instance;
	}

	/**
	 * The flow that runs the activation: the current flow of the application.
	 */
	public FlowBase getController()
	{
		return AppContext2.getInstance().getCurrentHandler();
	}

	/**
	 * The account being registered: the current account of the application.
	 */
	public TransactionData getRegistrationData()
	{
		return AppContext2.getInstance().getCurrentActivation();
	}

	/**
	 * The crypto user that the licence computes for: the type that the rules give to the accounts
	 * that an activation creates (the multi-device type in multi-device mode, else the default
	 * type).
	 */
	public byte getCryptoUserIndex()
	{
		return (byte) (SessionRules.isMultiDeviceMode() ? SessionRules.getMultiDeviceType() : SessionRules.getDefaultType());
	}
}
