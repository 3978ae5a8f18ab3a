package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.managers.DigipassAuthManager;
import com.cyvevex.dp4mobile.common.managers.task.WaitForReadyTask;
import com.cyvevex.dp4mobile.common.models.view.MessageFactory;
import com.cyvevex.dp4mobile.common.models.view.PopupFactory;
import com.cyvevex.dp4mobile.common.models.view.SessionRules;
import session.DeviceSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the flows (activation, selection, secure channel): holds the session that shows the flow's screens, and
 * receives what the user does there (an option chosen, a cancel, a popup or biometric answer).
 */
public abstract class FlowBase
{
	/**
	 * The session showing this flow's screens (null when the flow runs without one).
	 */
	protected DeviceSession session;

	/**
	 * Callbacks waiting for the application to be ready, run in order by processQueuedCallbacks.
	 */
	private final List<Runnable> queuedCallbacks = new ArrayList<Runnable>();

	protected FlowBase(DeviceSession session)
	{
		this.session = session;
	}

	/**
	 * Shows the flow's first screen.
	 */
	protected void onStart()
	{
	}

	/**
	 * Moves the flow on to its first step.
	 */
	public void onNext()
	{
		onStart();
	}

	/**
	 * The user chose the option with this id on the current screen.
	 */
	public void onAction(int index)
	{
	}

	/**
	 * The user chose the option with this id: on the password screen of requestAuthentication, OK checks the
	 * password and the flow goes on with it, Back ends the flow; elsewhere the flow's own onAction.
	 */
	public void onCommand(int index)
	{
		// Screen 18 is requestAuthentication's password screen. Without a session, or on any other
		// screen, the flow's own onAction handles the choice.
		if (session == null || session.getCount() != 18)
		{
			onAction(index);
		}
		else if (index == 0)
		{
			// The queue is dropped and the screen closed before the main screen shows.
			finish();
			AppController.getInstance().showMainScreen();
		}
		else
		{
			try
			{
				// On failure the error dialog shows and the flow stays on screen 18 for another
				// try.
				DigipassAuthManager.verifyPassword(session.getLabel(2), AppContext.getConfiguration());
				onStart();
			}
			catch (ControllerException e)
			{
				session.setCallback(PopupFactory.createErrorDialog(e));
			}
		}
	}

	/**
	 * The user left the current screen; by default the flow ends.
	 */
	public void onCancel()
	{
		finish();
	}

	/**
	 * The answer of a confirmation popup or of the biometric prompt (17 for yes or success).
	 */
	public void onFingerprintResult(int result)
	{
	}

	/**
	 * Progress reported by the background work the flow started.
	 */
	public void onProgress(int progress)
	{
	}

	/**
	 * Holds the start of a flow that needs the user authenticated: it waits in the queue until the application has
	 * finished its start (ReadyState), then runs through processQueuedCallbacks, after the password is asked
	 * (screen 18) when it is not held in memory.
	 */
	protected void requestAuthentication()
	{
		// What runs is decided when the callback runs, not when it is queued. SessionRules at that
		// moment choose between the password screen and the flow's start.
		queuedCallbacks.add(new Runnable()
		{
			public void run()
			{
				if (SessionRules.isDisplayOnly())
				{
					session.setEnvelope(MessageFactory.createPasswordEnvelope());
				}
				else
				{
					onStart();
				}
			}
		});
		// The callback is queued before the task starts, so it is in place whenever the task
		// signals.
		new WaitForReadyTask(session).execute(WaitForReadyTask.class.getName(), null, null);
	}

	/**
	 * Starts the flow, after the user's authentication when the rules require a password.
	 */
	protected void startAuthenticated()
	{
		if (SessionRules.isPasswordRequired())
		{
			requestAuthentication();
		}
		else
		{
			onStart();
		}
	}

	/**
	 * Runs, in order, the callbacks that waited for the app to be ready.
	 */
	public void processQueuedCallbacks()
	{
		// A copy is made and the queue cleared before anything runs. A callback that queues again
		// through requestAuthentication adds to the fresh list, never the one being iterated, and
		// that new entry waits for its own signal.
		List<Runnable> callbacks = new ArrayList<Runnable>(queuedCallbacks);
		queuedCallbacks.clear();
		for (Runnable callback : callbacks)
		{
			callback.run();
		}
	}

	/**
	 * Resumes the flow after background work that had nothing to show: what waited meanwhile runs.
	 */
	public void resume()
	{
		processQueuedCallbacks();
	}

	/**
	 * Closes the flow's current screen.
	 */
	protected void close()
	{
		if (session != null)
		{
			session.close();
		}
	}

	/**
	 * Clears what the session holds (the entries typed on its screens), so the next screen starts empty.
	 */
	protected void clearSession()
	{
		if (session != null)
		{
			session.reset();
		}
	}

	/**
	 * Resets the flow for a fresh start: what waited in the queue is dropped and the session is cleared.
	 */
	protected void reset()
	{
		// Dropping the queue keeps a pending start from running after the reset.
		queuedCallbacks.clear();
		clearSession();
	}

	/**
	 * Ends the flow: what waited in the queue is dropped and its screen closes.
	 */
	protected void finish()
	{
		// Dropping the queue keeps a pending start from reopening a flow that has ended.
		queuedCallbacks.clear();
		close();
	}
}
