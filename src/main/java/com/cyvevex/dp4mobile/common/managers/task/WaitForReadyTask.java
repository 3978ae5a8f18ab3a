package com.cyvevex.dp4mobile.common.managers.task;

import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.managers.ReadyState;
import com.cyvevex.dp4mobile.common.managers.SecretStore;
import session.DeviceSession;

/**
 * This task waits until the ready state is no longer 0,
 * then processes the queued callbacks.
 */
public class WaitForReadyTask extends ManagedTask {

    public WaitForReadyTask(DeviceSession session) {
        this.session = session;
    }
    
    // **************** Managed task implementation ****************
    
	@Override
	protected void performWork() {
		// Polls every 500 ms until the state leaves 0 or the task is cancelled, with no timeout.
		final ReadyState readyState = ReadyState
			.getInstance();
		while (readyState.getState() == 0 && !isCancelled()) {
			try {
				// The timer is started again on every poll, not just once.
				SecretStore.startTimer();
				// Poll again after at most 500 ms
				synchronized (this) {
					wait(500L);
				}
			} catch (InterruptedException ignored) {
			}
		}
	}
	
	@Override
	protected void finish() {
		// Cascade queued callbacks
		AppController.getInstance().getCurrentHandler()
		.processQueuedCallbacks();
	}
	
}
