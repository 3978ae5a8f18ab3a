package com.cyvevex.dp4mobile.common.managers.task;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.AbstractNotificationManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.AppContext2;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.TdsMessages;
import com.cyvevex.dp4mobile.common.managers.activation2.TransactionHandler;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.action.TransactionDataSigning;
import com.cyvevex.dp4mobile.common.models.richtext.RichText;
import com.cyvevex.dp4mobile.common.models.view.MessageFactory;
import com.cyvevex.dp4mobile.common.models.view.PopupFactory;
import session.DeviceSession;

import java.util.Hashtable;
import java.util.List;

/**
 * Sends the signed transaction response, then shows the server message, the remaining transaction
 * list, or the main screen.
 */
public class TransactionResponseTask extends ManagedTask {
    
    private String sessionKey;
    private String challenge;
    private TransactionDataSigning request;
    private Hashtable<String,Object> response;
    private boolean initialAttempt;
	
    /**
     * The first attempt has no session key and builds a plain request.
     */
    public TransactionResponseTask(TransactionDataSigning request, DeviceSession deviceSession, String challenge) {
        this.handler = deviceSession;
        this.challenge = challenge;
        this.request = request;
        this.initialAttempt = true;
    }
    
    /**
     * Later attempts carry a session key and build an OTP request.
     */
    public TransactionResponseTask(TransactionDataSigning request, DeviceSession deviceSession, String sessionKey, String challenge) {
        this.handler = deviceSession;
        this.sessionKey = sessionKey;
        this.challenge = challenge;
        this.request = request;
        this.initialAttempt = false;
    }
    
    @Override
    protected void performWork() throws ControllerException {
    	// Set before sending and cleared only in finish, so if sending fails the flag stays true.
    	TransactionHandler.syncInProgress = true;
    	
        try {
            HttpRequest httpRequest;
            if (initialAttempt) {
                httpRequest = TdsMessages.buildRequest(request, challenge);
            }
            else {
                httpRequest = TdsMessages.buildOtpRequest(request, sessionKey, challenge);
            }
			// Sending TDS request
			final AbstractNetworkManager networkMgr = AbstractNetworkManager.getInstance();
			response = networkMgr.sendRequest(httpRequest, request);
		} catch (ControllerException e) {
			// Unlike the fetch task, no error envelope is set here; only the notification is
			// cleared.
			if (e.getCode().equals("InternalValidationError")) {
				AbstractNotificationManager.clearNotification();
			}
			throw e;
		}
    }

    @SuppressWarnings("unchecked")
	@Override
    protected void finish() throws ControllerException {
    	// Cleared first so that any exception thrown below still leaves the sync flag off.
    	TransactionHandler.syncInProgress = false;
    	// A checked request without a RETCODE is treated as unparseable; an unchecked one
    	// continues.
    	if (request.isSecureChannelTransaction() && CryptoUtil.isNullOrEmpty((String) response.get("RETCODE"))) {
			AbstractNotificationManager.clearNotification();
        	throw  new ControllerException("CouldNotParseHTTPResponse", 
        			AppContext.getInstance().getSettings()
        			.getError("CouldNotParseHTTPResponse").getText());
    	}
    	final List<RichText> txtList = (List<RichText>) response.get("TRANSACTIONLIST");
		try {
			// Validation uses false here, whereas the fetch task passes true.
			TdsMessages.validateTransactions(request, false, txtList);
		} catch (ControllerException e) {
			AbstractNotificationManager.clearNotification();
			throw e;
		}
		final String msg = (String) response.get("MESSAGE");
        final String hostResult = (String) response.get("CONFIRMATIONCODE");

        // When a message or confirmation code is present, the dialog takes priority over showing
        // the list, though any list is still stored.
        if (!CryptoUtil.isNullOrEmpty(msg) || !CryptoUtil.isNullOrEmpty(hostResult)) {
            final StringBuffer buf = new StringBuffer();
            if (!CryptoUtil.isNullOrEmpty(msg)) { buf.append(msg); }
            if (!CryptoUtil.isNullOrEmpty(hostResult)) {
            	if (!CryptoUtil.isNullOrEmpty(msg)) { buf.append('\n'); }
             	buf.append(request.getLabel("ResultHostCode").getText())
            	.append(hostResult);
            }
            // A null or empty list means no transactions remain, so the notification is cleared.
            if (txtList != null && !txtList.isEmpty()) { 
        		ContextDataManager.setValue(txtList,ContextDataManager.Type.TRANSACTION_LIST, ContextDataManager.Origin.SERVER); 
        	}
            else { 
        		AbstractNotificationManager.clearNotification();
        	}
            handler.setCallback(PopupFactory.createMessageDialog(buf.toString()));
            // syncDone is set only on the dialog path.
            TransactionHandler.syncDone = true;
        }
        else {
            if (txtList != null && !txtList.isEmpty()) { 
        		ContextDataManager.setValue(txtList,ContextDataManager.Type.TRANSACTION_LIST, ContextDataManager.Origin.SERVER); 
            	handler.setEnvelope(MessageFactory.createTransactionListEnvelope(request, txtList));
        	}
            else { 
        		AbstractNotificationManager.clearNotification();
        		// The session is set before the main screen is shown.
        		AppContext2.getInstance().setSession(handler);
        		AppContext2.getInstance().showMainScreen();
        	}        
        }
    }

}
