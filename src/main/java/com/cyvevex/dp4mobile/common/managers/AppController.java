package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.digipass.sdk.models.ActivationInfo;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationFlowController;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationHandler;
import com.cyvevex.dp4mobile.common.managers.activation2.BiometricAuthTask;
import com.cyvevex.dp4mobile.common.managers.activation2.FlowBase;
import com.cyvevex.dp4mobile.common.managers.activation2.InstanceActivationController;
import com.cyvevex.dp4mobile.common.managers.activation2.MainMenu;
import com.cyvevex.dp4mobile.common.managers.activation2.SecureChannelFlow;
import com.cyvevex.dp4mobile.common.managers.activation2.TransactionHandler;
import com.cyvevex.dp4mobile.common.managers.task.BackgroundTask;
import com.cyvevex.dp4mobile.common.managers.task.UpdateCheckTask;
import com.cyvevex.dp4mobile.common.models.NotificationModel;
import com.cyvevex.dp4mobile.common.models.action.SecureTransaction;
import com.cyvevex.dp4mobile.common.models.action.TransactionDataSigning;
import com.cyvevex.dp4mobile.common.models.activation.BaseActivation;
import com.cyvevex.dp4mobile.common.models.activation.MultiDeviceActivation;
import com.cyvevex.dp4mobile.common.models.config.activation.UpdateScreen;
import com.cyvevex.dp4mobile.common.models.config.form.Form;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionData;
import com.cyvevex.dp4mobile.common.models.view.PopupFactory;
import com.cyvevex.dp4mobile.common.utils.AbstractStaticProperties;

import session.DeviceSession;

import java.util.List;

/**
 * The application controller: the session that shows the screens and the flow that answers them,
 * the start and the moves between flows, the account in use, the server time, the busy state of
 * background work, and the platform's answers about the device (rooting, camera, name); a
 * platform subclass installs the single instance.
 */
public abstract class AppController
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

	/**
	 * Assigned by the platform subclass; getInstance throws until then.
	 */
	protected static AppController instance;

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
	 * The application's current state: the session, when it handles requests; else null.
	 */
	private AppState appState;

	/**
	 * True while a task closes its progress popup: closing the session's last screen then does not
	 * end the application.
	 */
	public boolean keepRunning;

	/**
	 * True while background work runs (kept by the platform's busy counter).
	 */
	public boolean busy;

	/**
	 * True while the application is sent to the background, until it comes back (refresh); the
	 * secure-channel screens ignore the user meanwhile.
	 */
	public boolean locked;

	/**
	 * The session that shows the screens (the platform's screen); null until one is set.
	 */
	private DeviceSession session;

	/**
	 * The flow that receives what the user does on the screens; null when none runs.
	 */
	private FlowBase currentHandler;

	/**
	 * The account whose instance activation was started from its screen (startActivation), to
	 * return to afterwards; null when none.
	 */
	private TransactionData device;

	/**
	 * True when another application opened this one with a request.
	 */
	private boolean autoLaunch;

	/**
	 * Throws until a subclass assigns the static instance.
	 */
	public static AppController getInstance()
	{
		if (instance == null)
		{
			throw new IllegalStateException("AppController not initialized");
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
		// This reads with the same false flag that setTimeShift writes with.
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
		// force is ignored: every call reloads from storage, and resetCache depends on that to
		// drop changes held in memory.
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
	 * Whether the device has a camera, so that images (activation data, messages) can be scanned.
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
			// Request ids are passed as decimal text; 5 becomes "5".
			appState.handleRequest(Integer.toString(requestId));
		}
	}

	/**
	 * Handles a command that the user chose: the current flow gets it, else the current state.
	 */
	public void handleCommand(final int commandId)
	{
		// A running flow takes every command; the state sees commands only when no flow runs.
		if (currentHandler != null)
		{
			currentHandler.onCommand(commandId);
		}
		else
		{
			handleRequest(commandId);
		}
	}

	/**
	 * Hands the answer of a popup (the code of the choice) to the current flow. During the start
	 * the popup is the licence agreement's while it is not accepted: Accept (17) stores the
	 * acceptance and the start goes on, Decline ends the application. Else it is the update
	 * check's: Yes (17) opens the update address, and the start goes on.
	 */
	public void handleAnswer(final int answer)
	{
		// The licence case is checked first, so while it is pending an answer is never taken as
		// the update check's.
		if (ReadyState.getInstance().getState() == ReadyState.STARTING && isEulaPending())
		{
			// Any answer other than Accept (17) closes the application.
			if (answer != 17)
			{
				exitApp(false);
				return;
			}
			try
			{
				// The acceptance is saved before the update check. If saving fails, the error
				// shows and the start stops here.
				AbstractStorageManager.getInstance().getData().setCompleted(true);
				AbstractStorageManager.getInstance().save();
				checkUpdate();
			}
			catch (final ControllerException e)
			{
				session.setCallback(PopupFactory.createErrorDialogWithOption(e, true));
			}
		}
		else if (ReadyState.getInstance().getState() == ReadyState.STARTING)
		{
			try
			{
				if (answer == 17)
				{
					// Only Yes opens the update address. Any answer, and also an error, goes on
					// with the start below.
					openUrl(AppContext.getInstance().getSettings().getUpdateScreen().getCheckDialog());
				}
			}
			catch (final ControllerException e)
			{
				session.setCallback(PopupFactory.createErrorDialog(e));
			}
			continueStartup();
		}
		else if (currentHandler != null)
		{
			// After the start, popup answers reach the flow as fingerprint results.
			currentHandler.onFingerprintResult(answer);
		}
	}

	/**
	 * Called when the application comes back from outside: the background work that sent it out
	 * has ended.
	 */
	public void refresh()
	{
		// This unlocks the secure-channel screens, then ends the background work that sent the
		// application out.
		locked = false;
		endBackgroundWork();
	}

	/**
	 * The flow that receives what the user does on the screens, or null.
	 */
	public FlowBase getCurrentHandler()
	{
		return currentHandler;
	}

	/**
	 * Makes this flow receive what the user does on the screens.
	 */
	public void setCurrentHandler(final FlowBase handler)
	{
		this.currentHandler = handler;
	}

	/**
	 * The session that shows the screens, or null.
	 */
	public DeviceSession getSession()
	{
		return session;
	}

	/**
	 * Sets the session that shows the screens from now on; a session that also handles the
	 * application's requests becomes its current state.
	 */
	public void setSession(final DeviceSession session)
	{
		this.session = session;
		// Any other session clears the state, so handleRequest then does nothing.
		this.appState = session instanceof AppState ? (AppState) session : null;
	}

	/**
	 * Closes what the session shows on top: the progress popup of a task that has ended.
	 */
	public void closeSession()
	{
		if (session != null)
		{
			session.close();
		}
	}

	/**
	 * Whether the profile lets several accounts be activated side by side (its MultiInstance
	 * section is enabled).
	 */
	public boolean isMultiSlotAllowed()
	{
		return AppContext.getActivationSettings().getMultiInstance().isVisible();
	}

	/**
	 * Starts the application on this session: the device check, the stored accounts, the licence
	 * agreement when the profile enables it and it is not yet accepted, then the update check when
	 * the profile names a server for it; the start goes on in continueStartup. An error is shown
	 * through the session. Nothing from outside has opened this start yet.
	 */
	public void startup(final DeviceSession session)
	{
		setSession(session);
		// Reset on every start; only setAutoLaunch marks a request from outside.
		autoLaunch = false;
		// While STARTING, handleAnswer routes popup answers to the licence or the update check.
		ReadyState.getInstance().setState(ReadyState.STARTING);
		try
		{
			// The device check runs before the accounts load, so a refused device never reads
			// them.
			checkDevice();
			loadAccounts(false);
			if (isEulaPending())
			{
				// The start pauses here; handleAnswer resumes it after Accept.
				session.setConfig(PopupFactory.createEulaPopup());
			}
			else
			{
				checkUpdate();
			}
		}
		catch (final ControllerException e)
		{
			session.setCallback(PopupFactory.createErrorDialogWithOption(e, true));
		}
		catch (final IllegalStateException e)
		{
			// The profile could not be read (AppContext.getActivationSettings).
			if (!(e.getCause() instanceof ControllerException))
			{
				// Any other IllegalStateException, such as a missing AppContext instance, has no
				// error to show and propagates.
				throw e;
			}
			session.setCallback(PopupFactory.createErrorDialogWithOption((ControllerException) e.getCause(), true));
		}
	}

	/**
	 * Whether the profile enables the licence agreement and it is not yet accepted.
	 */
	private static boolean isEulaPending()
	{
		// A profile without the licence screen never asks, whatever was stored.
		return AppContext.getActivationSettings().getScreenConfig().isVisible()
				&& !AbstractStorageManager.getInstance().getData().isCompleted();
	}

	/**
	 * Runs the update check when the profile names a server for it, else goes on with the start.
	 */
	private void checkUpdate()
	{
		final UpdateScreen update = AppContext.getInstance().getSettings().getUpdateScreen();
		// Without an update address, the start ends at once.
		if (CryptoUtil.isNullOrEmpty(update.getUpdateDialog().getUrl()))
		{
			continueStartup();
		}
		else
		{
			new UpdateCheckTask(session).execute(UpdateCheckTask.class.getName(),
					update.getLabel("CheckUpdateMessage").getText(), "CheckUpdateMessage");
		}
	}

	/**
	 * Ends the start: the application is ready, so a flow that waited for it (one that another
	 * application or an opened notification started) goes on; else the stored account is unlocked
	 * and its one-time password shows (BiometricAuthTask), or the first launch when there is none.
	 * The push token is registered with the server when the profile asks for notifications. It waits
	 * while the launcher takes the request that opened it (MainActivity.onCreate).
	 */
	public synchronized void continueStartup()
	{
		// READY is set first, so popup answers from now on go to the current flow and not to the
		// start.
		ReadyState.getInstance().setState(ReadyState.READY);
		AbstractNotificationManager.refreshIfNeeded();
		// A flow already started from outside keeps the screen. autoLaunch without a flow still
		// gets the normal start.
		if (!autoLaunch || currentHandler == null)
		{
			if (AbstractStorageManager.getInstance().getData().getItems().isEmpty())
			{
				showFirstLaunch(false);
			}
			else
			{
				start(new BiometricAuthTask(session));
			}
		}
	}

	/**
	 * Records that another application opened this one with a request; the device check of the
	 * start runs first, as that request skips the start.
	 *
	 * @throws ControllerException when the profile refuses this device
	 */
	public void setAutoLaunch(final boolean autoLaunch) throws ControllerException
	{
		// This is set before the check, so it stays true even when the device is refused.
		this.autoLaunch = autoLaunch;
		if (autoLaunch)
		{
			checkDevice();
		}
	}

	/**
	 * Refuses a rooted device unless the profile's root detection policy is "ignore".
	 */
	private void checkDevice() throws ControllerException
	{
		final String policy = AppContext.getActivationSettings().getRootDetection().getPolicy();
		// The policy is compared ignoring case. Any other value, null included, refuses a device
		// whose status is 2.
		if (!"ignore".equalsIgnoreCase(policy) && getRootingStatus() == 2)
		{
			throw new ControllerException("RootDetection",
					AppContext.getActivationSettings().getRootDetection().getError("RootDetection").getText());
		}
	}

	/**
	 * Shows the main screen: the profile's applications and settings (MainMenu), or the first launch
	 * when no account is stored.
	 */
	public void showMainScreen()
	{
		if (AbstractStorageManager.getInstance().getData().getItems().isEmpty())
		{
			showFirstLaunch(false);
		}
		else
		{
			start(new MainMenu(session));
		}
	}

	/**
	 * Goes back to the main screen from a flow that has ended.
	 */
	public void goHome()
	{
		showMainScreen();
	}

	/**
	 * Shows the stored accounts to choose from (the main screen), or the first launch when none is
	 * left.
	 */
	public void showUserList()
	{
		showMainScreen();
	}

	/**
	 * The main menu, after an activation: the main screen.
	 */
	public void openMainMenu()
	{
		showMainScreen();
	}

	/**
	 * The menu of the activated instances, after an instance activation: the main screen, where
	 * the instances are chosen.
	 */
	public void openMultiDeviceMenu()
	{
		showMainScreen();
	}

	/**
	 * Shows the first launch: the activation of the profile's first activation, with the choice
	 * among them when several remain.
	 *
	 * @param forceNewSession whether the activation starts over with a new account even when the
	 *            current one was approved
	 */
	public void showFirstLaunch(final boolean forceNewSession)
	{
		// Throws IndexOutOfBoundsException when the profile lists no activations; only the first
		// one is used.
		final BaseActivation first = AppContext.getInstance().getActivationFlow().getActivations().get(0);
		// A multi-device activation needs the instance controller; every other kind uses the plain
		// activation flow.
		final ActivationHandler handler = first instanceof MultiDeviceActivation
				? new InstanceActivationController(session) : new ActivationFlowController(session);
		handler.currentProfile = first;
		handler.forceNewSession = forceNewSession;
		start(handler);
	}

	/**
	 * Opens the notification on top of the stored ones, when one is pending for a stored account, as
	 * a request from outside that skips the start (setAutoLaunch): for its account, the transactions
	 * of its transaction-signing action (TransactionHandler), or the secure-channel message that the
	 * server holds for its challenge (SecureChannelFlow in detail mode), handled as the action id
	 * asks ("03" a transaction to accept or deny, "05" a response to give).
	 */
	public void openNotification(final String actionId) throws ControllerException
	{
		// When nothing is pending, nothing happens and autoLaunch is left as it was.
		if (!AbstractNotificationManager.hasPendingNotification())
		{
			return;
		}
		setAutoLaunch(true);
		// The notification on top is only peeked at, not removed.
		final NotificationModel notification = AbstractStorageManager.getInstance().getData().getNotifications().peek();
		for (final TransactionData account : AbstractStorageManager.getInstance().getData().getItems())
		{
			// The last matching account wins. When none matches, the current account stays as it
			// was.
			if (notification.getSerial().equalsIgnoreCase(AbstractStorageManager.createCryptoInfo(account).getLabel()))
			{
				setCurrentActivation(account);
			}
		}
		// The first form matching either id is started. When none matches, autoLaunch stays set
		// but nothing starts.
		for (final Form form : AppContext.getInstance().getFormConfiguration().getItems())
		{
			if (form instanceof TransactionDataSigning
					&& ((TransactionDataSigning) form).getId().equals(notification.getTdsActionId()))
			{
				start(new TransactionHandler(session, (TransactionDataSigning) form));
				return;
			}
			if (form instanceof SecureTransaction
					&& ((SecureTransaction) form).getId().equals(notification.getSecureChannelActionId()))
			{
				final SecureChannelFlow flow = new SecureChannelFlow(session, (SecureTransaction) form);
				// Detail mode, challenge and action id are set before start, because start moves
				// the flow to its first step at once.
				flow.setDetailMode();
				flow.setChallenge(notification.getChallengeKey());
				flow.setActionId(actionId);
				start(flow);
				return;
			}
		}
	}

	/**
	 * Starts the instance activation of a stored account from its screen; returnToDevice comes
	 * back to it.
	 */
	public void startActivation(final TransactionData device, final DeviceSession session)
	{
		setSession(session);
		// Kept so that returnToDevice can make it the current account again.
		this.device = device;
		final InstanceActivationController handler = new InstanceActivationController(session);
		final List<MultiDeviceActivation> activations = AppContext.getInstance().getActivationFlow().getMultiDeviceActivations();
		// When the profile has no multi-device activation, currentProfile stays unset.
		if (!activations.isEmpty())
		{
			handler.currentProfile = activations.get(0);
		}
		handler.device = device;
		start(handler);
	}

	/**
	 * Comes back to the account whose instance activation was started from its screen.
	 */
	public void returnToDevice()
	{
		if (device != null)
		{
			setCurrentActivation(device);
			device = null;
		}
		showMainScreen();
	}

	/**
	 * Starts the multi-device activation that an activation message asks for: the one of the
	 * profile whose domain the message names.
	 *
	 * @param activationInfo the activation message
	 * @param domain the domain of the activation
	 * @param session the session that shows the activation
	 * @param transactionIndex the position of the secure transaction that read the message
	 */
	public void activate(final ActivationInfo activationInfo, final String domain, final DeviceSession session,
			final int transactionIndex) throws ControllerException
	{
		MultiDeviceActivation profile = null;
		for (final MultiDeviceActivation activation : AppContext.getInstance().getActivationFlow().getMultiDeviceActivations())
		{
			// The first activation whose id matches the domain, ignoring case, is taken; entries
			// without an id are skipped.
			if (profile == null && activation.getId() != null && activation.getId().equalsIgnoreCase(domain))
			{
				profile = activation;
			}
		}
		if (profile == null)
		{
			throw new ControllerException("The profile has no multi-device activation for the domain " + domain);
		}
		// The session changes only after a profile is found, so a failed lookup leaves the screen
		// as it was.
		setSession(session);
		final InstanceActivationController handler = new InstanceActivationController(session);
		handler.currentProfile = profile;
		// This is made current directly rather than through start, because startActivation, not
		// onNext, begins this flow.
		currentHandler = handler;
		handler.startActivation(transactionIndex, activationInfo);
	}

	/**
	 * The activation has ended: its screen closes and the main screen shows (also when the user
	 * closes the message that the server sent at its end).
	 */
	public void finishActivation()
	{
		// The activation's screen closes before closeFlow shows the main screen.
		closeSession();
		closeFlow();
		// The new account's push token is registered, as at start
		AbstractNotificationManager.refreshIfNeeded();
	}

	/**
	 * The current flow has ended: the main screen shows.
	 */
	public void closeFlow()
	{
		// Cleared first; showMainScreen then makes MainMenu or the first launch current.
		currentHandler = null;
		showMainScreen();
	}

	/**
	 * Forgets what is held in memory (the accounts as changed since read, the values entered, the
	 * current account) and shows the main screen from what is stored.
	 */
	public void resetCache() throws ControllerException
	{
		// Entered values and the current account are dropped before the reload, so the main screen
		// is built from storage alone.
		ContextDataManager.clear();
		setCurrentActivation(null);
		loadAccounts(true);
		closeFlow();
	}

	/**
	 * Clears the entries of the session before a secure message shows.
	 */
	public void prepareMessageView()
	{
		if (session != null)
		{
			session.reset();
		}
	}

	/**
	 * Shows, through the session, the error that this code stands for.
	 */
	public void showErrorCode(final int code)
	{
		try
		{
			// The code's text comes from DigipassAuthManager; when building it fails, that error
			// shows instead.
			session.setCallback(PopupFactory.createErrorDialog(
					new ControllerException(DigipassAuthManager.buildResultFromCode(code))));
		}
		catch (final ControllerException e)
		{
			session.setCallback(PopupFactory.createErrorDialog(e));
		}
	}

	/**
	 * Leaves the application.
	 *
	 * @param toBackground true to only send it to the background, false to close it
	 */
	public void exitApp(final boolean toBackground)
	{
		// The flow is dropped either way; only a full close cancels the running tasks.
		currentHandler = null;
		if (toBackground)
		{
			// Stays locked until refresh runs when the application comes back.
			locked = true;
		}
		else
		{
			BackgroundTask.cancelAll();
		}
		closeApplication(toBackground);
	}

	/**
	 * Sends the application to the background, or closes it.
	 */
	protected abstract void closeApplication(boolean toBackground);

	/**
	 * Makes this flow current and moves it to its first step.
	 */
	public void start(final FlowBase flow)
	{
		// Made current before onNext, so commands raised during its first step reach it.
		currentHandler = flow;
		flow.onNext();
	}
}
