/*
 * Fetches a server message through the online time sync request and shows it as a popup.
 * performWork sends the request from the activation settings and keeps MESSAGE in a field that
 * finish reads, and nothing is shown when that message is missing or empty.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.models.config.settings.OnlineTimeSyncScreen;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.view.PopupFactory;
import session.DeviceSession;

import java.util.Hashtable;

public class NotificationMessageTask extends ManagedTask {
    String message;
 
    public NotificationMessageTask(DeviceSession session) {
        this.session = session;
    }
    
    @Override
    protected void performWork() throws ControllerException {
		final OnlineTimeSyncScreen onlineTimeSyncScreen = AppContext.getActivationSettings().getSettings().getOnlineSyncScreen();
		final HttpRequest request = onlineTimeSyncScreen.getSyncRequest(); 
		final Hashtable<String,Object> response = AbstractNetworkManager.getInstance().sendRequest(request, onlineTimeSyncScreen);
		// The cast assumes MESSAGE holds a String; an absent key leaves message null, which finish
		// treats as nothing to show.
		message = (String)response.get("MESSAGE");

    }
    
    @Override
    protected void finish() {
    	if (!CryptoUtil.isNullOrEmpty(message)) {
			session.setCallback(PopupFactory.createMessageDialog(message));
		}
    }
}
