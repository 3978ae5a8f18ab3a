package com.cyvevex.dp4mobile.common.managers.task;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.models.view.PopupFactory;

/**
 * Background task that shows a confirm popup while it runs.
 * If an exception is thrown by the subclasses, it is reported with an error popup.
 *
 */
public abstract class ManagedTask extends BackgroundTask {
	
	/**
	 * Set by showProgress and cleared by cleanup, so the confirm session is closed at most once
	 * per popup.
	 */
	private boolean pendingCommit = false;

	@Override
	protected void onComplete() {
		AppController.getInstance().refresh();
	}

	@Override
	protected void cleanup() {
		if (pendingCommit) {
			// keepRunning is held true only around closeSession.
			AppController.getInstance().keepRunning = true;
			AppController.getInstance().closeSession();// Closes the pending confirm session
			AppController.getInstance().keepRunning = false;
			pendingCommit = false;
		}
	}

	@Override
	protected void showProgress(String title, String popupId) {
		session.setCallback(PopupFactory.createConfirmDialog(title, popupId));
		pendingCommit = true;
	}
	
	@Override
	protected void prepare() {
		AppController.getInstance().beginBackgroundWork();
	}
	
	@Override
	protected void onError(Throwable e) {
		if (e  instanceof ControllerException) {
			ControllerException ex = (ControllerException) e;
			
			// Codes are compared by value. An optional-screen mandatory update or an
			// unreachable update check gets an error report; other codes get a plain error dialog.
			if (("MandatoryApplicationUpdateAvailable".equals(ex.getCode()) && !AppContext.getInstance().getSettings().getUpdateScreen().isMandatory()) || "CheckUpdateUnreachable".equals(ex.getCode())) {
				session.setCallback(PopupFactory.createErrorDialogWithOption(ex, true));
			} else {
				session.setCallback(PopupFactory.createErrorDialog(ex));
			}
		} else {
			// Non-controller throwables are wrapped with their class name in an error report.
			session.setCallback(PopupFactory.createErrorDialogWithOption(new ControllerException("An unexpected error occurred: " + e.getClass().getName(), e), true));
		}
	}

}
