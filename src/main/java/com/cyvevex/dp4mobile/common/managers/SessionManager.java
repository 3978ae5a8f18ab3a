package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.activation2.FlowBase;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionData;

/**
 * What the multi-device activation works with: the flow that runs it, the account being
 * registered and the platform target that the licence records.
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
		// Read at every call, not kept, so this always follows the application's current flow.
		return AppController.getInstance().getCurrentHandler();
	}

	/**
	 * The account being registered: the current account of the application.
	 */
	public TransactionData getRegistrationData()
	{
		// Read at every call, so this always follows the account currently selected.
		return AppController.getInstance().getCurrentActivation();
	}

	/**
	 * The platform target (0 to 2) that the licence records: the device's rooting status (1 not
	 * rooted, 2 rooted), or 0 when the profile's root detection policy "ignore" leaves the device
	 * unchecked.
	 */
	public byte getCryptoUserIndex() throws ControllerException
	{
		// The literal comes first, so a null policy gives false and the rooting status is used.
		// The comparison ignores case.
		return "ignore".equalsIgnoreCase(AppContext.getActivationSettings().getRootDetection().getPolicy()) ? 0
				: AppController.getInstance().getRootingStatus();
	}
}
