/*
 * performWork sends the request with the current profile's post activation screen and keeps the
 * response, and finish reads the return code and message from it. RETCODE "0" marks post
 * activation done, saves storage and runs the activation, then either shows the success message or
 * finishes activation. Any other code shows the server message or, when there is none, throws the
 * configured parse error. In both methods the current handler must be an ActivationHandler, or the
 * casts fail.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationHandler;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.activation.PostActivation;
import com.cyvevex.dp4mobile.common.models.view.PopupFactory;
import session.DeviceSession;

import java.util.Hashtable;

/**
 * Sends the given request after activation and handles
 * the server's reply.  The request must be already built.
 */
public class VerifyResponseTask extends ManagedTask {
    
    private HttpRequest request;
    private Hashtable<String, Object> response;
    
    public VerifyResponseTask(DeviceSession session, HttpRequest request) {
        this.session = session;
        this.request = request;
    }
    
    // **************** Managed task routines ****************
    
    @Override
    protected void performWork() throws ControllerException {
		final PostActivation scr = 
			((ActivationHandler) AppController
			.getInstance().getCurrentHandler()).currentProfile.getPostActivation();
		// Sending request to TDS
		response = AbstractNetworkManager.getInstance().sendRequest(request,scr);
    	if(isCancelled()) {
    	}
    }
    
    @Override
    protected void finish() throws ControllerException {
		final ActivationHandler actHandler = (ActivationHandler) AppController.getInstance().getCurrentHandler();
    	final PostActivation unlockScr = actHandler.currentProfile.getPostActivation();
    	// A null response gives a null return code and message, which leads to the parse error in
    	// the else branch.
    	final String retCode = response != null ? (String) response.get("RETCODE") : null;
    	final String message = response != null ? (String) response.get("MESSAGE") : null;
        if("0".equals(retCode)) {
            // The account's activation is complete, its post activation included
            AppController.getInstance().getCurrentActivation()
            	.setPostActivationDone(true);
			AbstractStorageManager.getInstance().save();
           	actHandler.runActivation();
           	final boolean challengeDataEnabled = unlockScr.getOnlinePostActivation().isDisplayMessageOnSuccess();
			// The popup is used only when the screen allows a message on success and the server
			// sent a non-empty one. In that case identifierRequired is set on the handler instead
			// of finishing activation here.
			if (!CryptoUtil.isNullOrEmpty(message) && challengeDataEnabled) {
				session.setCallback(PopupFactory.createMessageDialog(message));
				actHandler.identifierRequired = true;
			}
			else {
				AppController.getInstance().setSession(session);
				AppController.getInstance().finishActivation();
			}
    	}
        else {
        	// A non-null but empty message still produces a popup here, while the success branch
        	// checks for empty text.
        	if (message != null) {
    			session.setCallback(PopupFactory.createMessageDialog(message));
        	}
        	else {
            	throw  new ControllerException("CouldNotParseHTTPResponse", 
            			unlockScr
            			.getError("CouldNotParseHTTPResponse").getText());
        	}
        }
    }
}
