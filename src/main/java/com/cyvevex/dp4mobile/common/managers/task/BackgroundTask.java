package com.cyvevex.dp4mobile.common.managers.task;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.activation2.ProgressState;
import session.DeviceSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for work run on its own thread, with a static registry so cancelAll can stop callbacks from
 * all pending tasks.
 */
public abstract class BackgroundTask {

	/**
	 * Shared by all threads, through the synchronized methods below.
	 */
	protected static List<BackgroundTask> tasks = new ArrayList<BackgroundTask>();

	public synchronized static void register(BackgroundTask backgroundTask) {
		tasks.add(backgroundTask);
	}

	/**
	 * Flags each task before clearing, so a running thread sees the flag and skips cleanup,
	 * finish, onError and onComplete.
	 */
	public synchronized static void cancelAll() {
		for (int i = 0; i < tasks.size(); i++) {
			tasks.get(i).cancelled = true;
		}

		tasks.clear();
	}

	public synchronized static void unregister(BackgroundTask task) {
		tasks.remove(task);
	}

	protected DeviceSession session;

	/**
	 * Set only by cancelAll; checked by the worker thread after the work ends, so the work itself
	 * is not interrupted.
	 */
	volatile boolean cancelled;

	protected boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Runs when the task ends without having been cancelled.
	 */
	protected abstract void onComplete();

	/**
	 * Runs after the work has succeeded or failed, unless the task was cancelled.
	 */
	protected abstract void cleanup();

	/**
	 * Show a progress bar or dummy popup if needed.
	 */
	protected abstract void showProgress(String title, String popupId);

	/**
	 * Performs specific work for the task.
	 * Typically involving querying a server.
	 * 
	 * @throws ControllerException in case of failure that can be reported to the user with a standard dialog message.
	 */
	protected abstract void performWork() throws ControllerException;

	/**
	 * Handles the result of the work once it has succeeded.
	 * 
	 * @throws ControllerException in case of failure that can be reported to the user with a standard dialog message.
	 */
	protected abstract void finish() throws ControllerException;

	protected abstract void prepare();

	protected abstract void onError(Throwable e);

	/**
	 * Starts the task on a background thread.
	 * 
	 * @param name name of the thread
	 * @param actionCode title passed to showProgress
	 * @param popupId popup identifier passed to showProgress
	 */
	public void execute(final String name, String actionCode, String popupId) {
		start(name, actionCode, popupId, true);
	}

	/**
	 * The isAsynCall flag is not read; a new thread is always started.
	 */
	public void start(final String name, String actionCode, String popupId, boolean isAsynCall) {
		// Runs on the caller's thread before registration and prepare.
		showProgress(actionCode, popupId);

		final BackgroundTask current = this;

		register(this);// Registered before the thread starts so that cancelAll can reach it

		prepare();

		Thread backgroundTask = new Thread() {
			public void run() {
				try {
					performWork();

					// A task cancelled during performWork returns here and stays out of cleanup,
					// finish and onComplete.
					if (isCancelled())
						return;

					// Cleanup runs before finish, so a popup set up in showProgress is gone before
					// finish shows its result.
					cleanup();
					finish();
				} catch (Throwable e) {
					// An exception from finish also lands here, so cleanup may run a second time.
					if (isCancelled()) 
						return;

					cleanup();
					// Failure state is published before onError runs.
					ProgressState.inProgress = false;
					ProgressState.errorOccurred = true;
					onError(e);
				}

				// A finished task is removed from the registry
				if (!isCancelled()) {
					// Runs after both success and error, then drops the task from the registry.
					onComplete();
					unregister(current);
				}
			}
		};

		backgroundTask.setName(name);
		backgroundTask.start();
	}

}
