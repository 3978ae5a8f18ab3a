/*
 * The network call runs in performWork and fills two fields that finish later joins into one popup
 * text. finish then resumes the current handler and opens the main screen whether or not a popup
 * was set.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.config.form.Form;
import com.cyvevex.dp4mobile.common.models.view.PopupFactory;
import session.DeviceSession;

import java.util.Hashtable;

/**
 * Sends the host result form, shows the returned message and confirmation code in one dialog
 * when either is there, and returns to the main screen.
 */
public class ResultMessageTask extends ManagedTask {
    
    private String confirmationCode;
    private String message;
    private HttpRequest request;
    private Form hostResult;
    
    public ResultMessageTask(DeviceSession session, 
    							Form hostResult, HttpRequest request) {
        this.session = session;
        this.hostResult = hostResult;
        this.request = request;
    }
    
    @Override
    protected void performWork() throws ControllerException {
    	final Hashtable<String, Object> response = AbstractNetworkManager.getInstance().sendRequest(request, hostResult);
    	// A null response leaves both fields null, so finish shows no popup but still returns to
    	// the main screen.
    	if (response != null) { 
    		message = (String)response.get("MESSAGE"); 
			confirmationCode = (String)response.get("CONFIRMATIONCODE"); 
    	}
    }
    
    @Override
    protected void finish() throws ControllerException {
    	final StringBuffer buf = new StringBuffer();
    	if (!CryptoUtil.isNullOrEmpty(message)) { buf.append(message); }
    	if (!CryptoUtil.isNullOrEmpty(confirmationCode)) {
    		// Example: message "Done" and code "1234" with label text L give "Done", a line break,
    		// then L followed by "1234"; with no message the text starts at the label.
    		if (!CryptoUtil.isNullOrEmpty(message)) { buf.append('\n'); }
    		buf.append(hostResult.getLabel("ResultHostCode").getText())
    		.append(confirmationCode);
    	}
    	if (!CryptoUtil.isNullOrEmpty(buf.toString())) {
			session.setCallback(PopupFactory.createMessageDialog(buf.toString()));
    	}
    	AppController.getInstance().getCurrentHandler().resume();

    	AppController.getInstance().showMainScreen();
    }
}
