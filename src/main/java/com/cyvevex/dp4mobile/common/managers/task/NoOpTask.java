package com.cyvevex.dp4mobile.common.managers.task;

/**
 * Task base whose lifecycle hooks do nothing.
 */
public abstract class NoOpTask extends BackgroundTask {

	/**
	 * Subclasses still implement performWork, finish and onError.
	 */
	public NoOpTask() {
		super();
	}

	@Override
	protected void onComplete() {
		// NO-OP
	}

	@Override
	protected void cleanup() {
		// NO-OP
	}

	@Override
	protected void showProgress(String title, String popupId) {
		// NO-OP
	}

	@Override
	protected void prepare() {
		// NO-OP
	}

}
