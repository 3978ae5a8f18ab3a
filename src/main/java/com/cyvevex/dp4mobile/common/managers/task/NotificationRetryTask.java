/*
 * Registers the device for notifications with the server and tries again after errors with a
 * growing delay. performWork fills the registration request with the owner, serial label, sequence
 * number and user parts, sends it and keeps RETCODE. finish stores userId as the notification id
 * and saves storage only when RETCODE is "0". onError waits, then starts a fresh task with twice
 * the delay, so each error schedules one more attempt unless the task is cancelled.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import com.cyvevex.digipass.sdk.models.ActivationInfo;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.DigipassAuthManager;
import com.cyvevex.dp4mobile.common.models.config.activation.ActivationSettings;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionData;
import com.cyvevex.dp4mobile.common.utils.FadParser;
import com.cyvevex.dp4mobile.common.utils.StringUtils;

import java.util.Hashtable;

public class NotificationRetryTask extends NoOpTask {
    
    private TransactionData device;
    private String retCode;
    private int delay;
    private String userId;

    public NotificationRetryTask(TransactionData device, String userId, int delay) {
        this.device = device;
        this.userId = userId;
        this.delay = delay;
    }
    
    @Override
    protected void performWork() throws ControllerException {
    	final ActivationInfo activationInfo = DigipassAuthManager.getActivationInfo(device, userId);
    	// Without activation info for this device and user nothing is sent and retCode stays null,
    	// so finish saves nothing.
    	if (activationInfo != null) {
			final HttpRequest request = 
				AppContext.getInstance().getFormConfiguration().getRegistrationRequest().copy();
			final FadParser fad = AbstractStorageManager.createCryptoInfo(device);
			StringUtils.replaceInMessage(request, "%_VascoNotificationIdentifier_%", activationInfo.owner); 
			StringUtils.replaceInMessage(request, "%_SerialNumber_%", fad.getLabel()); 
			StringUtils.replaceInMessage(request, "%_SequenceNumber_%", String.valueOf(fad.getSequenceNumber())); 
			if (device.getUserId() != null) {
				// A user id such as "jdoe@corp" gives UserIdentifier "jdoe" and Domain "corp". An
				// id without '@' fills only UserIdentifier, and any part after a second '@' is not
				// used.
				final String[] userIdentifier = device.getUserId().split("@");
				if (userIdentifier.length > 1) { 
					StringUtils.replaceInMessage(request, "%_UserIdentifier_%", userIdentifier[0]); 
					StringUtils.replaceInMessage(request, "%_Domain_%", userIdentifier[1]); 
				}
				else {
					StringUtils.replaceInMessage(request, "%_UserIdentifier_%", userIdentifier[0]); 
				}
			}
			final ActivationSettings settings = AppContext.getInstance().getSettings();
			// Sending request to TDS
			final Hashtable<String,Object> response = AbstractNetworkManager.getInstance().sendRequest(request, settings);
			// A null response leaves retCode null, which finish treats the same as a failed
			// registration.
			retCode = response != null ? (String) response.get("RETCODE") : null;
    	}
    }
    
    @Override
    protected void finish() throws ControllerException {
    	if (retCode != null && "0".equals(retCode)) {
    		device.setNotificationId(userId);
    		AbstractStorageManager.getInstance().save();
    	}
    }
    
    @Override
    protected void onError(Throwable ignored) {
    	retryAfterDelay();
    }
    
    /**
     * Waits for the current delay, then retries with a new
     * task instance and a doubled delay unless cancelled.
     */
    protected void retryAfterDelay() {
    	try {
    		Thread.sleep(delay);
    	} catch (InterruptedException ignored) {
    	}
    	// Can only retry while the task is alive
    	if (!isCancelled()) {
    		// Each retry doubles the wait, for example 1000 ms, then 2000, then 4000, and runs as
    		// a new task instance with the same device and user.
    		new NotificationRetryTask(device, userId, delay * 2)
        		.execute(NotificationRetryTask.class.getName(), null, null);
    	}
    }
    
}
