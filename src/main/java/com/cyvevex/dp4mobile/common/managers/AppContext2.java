package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionData;
import com.cyvevex.dp4mobile.common.utils.AbstractStaticProperties;

/**
 * The application controller: the account in use, the server time, the busy state of background
 * work, and the platform's answers about the device (rooting, camera, name); a platform subclass
 * installs the single instance.
 */
public abstract class AppContext2
{
	/**
	 * Receives the requests that the application asks its current state to handle.
	 */
	public interface AppState
	{
		/**
		 * Handles the request with this identifier.
		 */
		void handleRequest(String requestId);
	}

	protected static AppContext2 instance;

	/**
	 * True while the built-in key can't be used, so data is protected without it; nothing sets it
	 * in this application.
	 */
	private static boolean keylessMode;

	/**
	 * The account that the current flow works on; null when there is none.
	 */
	private TransactionData currentActivation;

	/**
	 * The application's current state; null until one is set.
	 */
	private AppState appState;

	/**
	 * Throws until a subclass assigns the static instance.
	 */
	public static AppContext2 getInstance()
	{
		if (instance == null)
		{
			throw new IllegalStateException("AppContext2 not initialized");
		}

		return instance;
	}

	public static boolean isKeylessMode()
	{
		return keylessMode;
	}

	public TransactionData getCurrentActivation()
	{
		return currentActivation;
	}

	public void setCurrentActivation(final TransactionData activation)
	{
		this.currentActivation = activation;
	}

	public AppState getAppState()
	{
		return appState;
	}

	/**
	 * The server time shift, as kept with the stored state.
	 */
	public long getTimeShift()
	{
		return AbstractStorageManager.getInstance().getData().getTimestamp(false);
	}

	/**
	 * Keeps the server time shift with the stored state; the caller saves it.
	 */
	public void setTimeShift(final long timeShift)
	{
		AbstractStorageManager.getInstance().getData().setTimestamp(timeShift, false);
	}

	/**
	 * The application version, from the static property "version".
	 */
	public String getVersion()
	{
		return AbstractStaticProperties.lookup("version");
	}

	/**
	 * Loads the stored accounts.
	 *
	 * @param force unused: the accounts are always read from the store
	 */
	public void loadAccounts(final boolean force) throws ControllerException
	{
		AbstractStorageManager.getInstance().load();
	}

	/**
	 * Runs the root detection: 1 when the device is not rooted, 2 when it is.
	 */
	public abstract byte getRootingStatus() throws ControllerException;

	/**
	 * Counts one more piece of background work.
	 */
	public abstract void beginBackgroundWork();

	/**
	 * Counts background work only when none is running: true when it was counted.
	 */
	public abstract boolean tryBeginBackgroundWork();

	/**
	 * Whether the device has a camera.
	 */
	public abstract boolean hasCamera();

	/**
	 * Counts one piece of background work less.
	 */
	public abstract void endBackgroundWork();

	/**
	 * Opens the request's URL outside the application.
	 */
	public abstract void openUrl(HttpRequest request) throws ControllerException;

	/**
	 * Forgets all background work.
	 */
	public abstract void resetBackgroundWork();

	/**
	 * The platform's dialing text that replaces ";postd=" in phone requests.
	 */
	public abstract String getDefaultPostdValue();

	/**
	 * The platform's dialing text that replaces a pause ("p") in phone requests.
	 */
	public abstract String getDefaultPauseValue();

	/**
	 * The platform's name, as sent to the server.
	 */
	public abstract String getPlatformName();

	/**
	 * Cancels what the user was waiting for: the background work ends.
	 */
	public void cancel()
	{
		resetBackgroundWork();
	}

	/**
	 * Handles a request of the current state.
	 */
	public void handleRequest(final int requestId)
	{
		if (appState != null)
		{
			appState.handleRequest(Integer.toString(requestId));
		}
	}

	/**
	 * Handles a command that the user chose.
	 */
	public void handleCommand(final int commandId)
	{
		handleRequest(commandId);
	}

	/**
	 * Called when the application comes back from outside: the background work that sent it out
	 * has ended.
	 */
	protected void refresh()
	{
		endBackgroundWork();
	}
}
