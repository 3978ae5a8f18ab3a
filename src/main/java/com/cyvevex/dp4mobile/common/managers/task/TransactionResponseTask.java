/*
 * Sends a transaction request, first as a plain one and then as a signed OTP request, and acts on
 * the reply. performWork marks a sync as running and stores the parsed response. finish clears
 * that mark, checks the return code on secure channel transactions, validates the list and picks
 * an outcome. A message or confirmation code becomes a popup, with a non-empty list kept.
 * Otherwise a non-empty list is shown as an envelope and an empty one returns to the main screen.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.AbstractNotificationManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.AppController;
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

public class TransactionResponseTask extends ManagedTask {
    
    private String signature;
    private String transactionId;
    private TransactionDataSigning request;
    private Hashtable<String,Object> response;
    private boolean initialAttempt;
	
    /**
     * The first attempt has no signature and builds a plain request.
     */
    public TransactionResponseTask(TransactionDataSigning request, DeviceSession session, String transactionId) {
        this.session = session;
        this.transactionId = transactionId;
        this.request = request;
        this.initialAttempt = true;
    }
    
    /**
     * Later attempts carry a signature and build an OTP request.
     */
    public TransactionResponseTask(TransactionDataSigning request, DeviceSession session, String signature, String transactionId) {
        this.session = session;
        this.signature = signature;
        this.transactionId = transactionId;
        this.request = request;
        this.initialAttempt = false;
    }
    
    @Override
    protected void performWork() throws ControllerException {
    	// The flag is set before the request is built, so it stays on if building or sending
    	// throws; only finish sets it back to false.
    	TransactionHandler.syncInProgress = true;
    	
        try {
            HttpRequest httpRequest;
            if (initialAttempt) {
                httpRequest = TdsMessages.buildRequest(request, transactionId);
            }
            else {
                httpRequest = TdsMessages.buildOtpRequest(request, signature, transactionId);
            }
			// Sending TDS request
			response = AbstractNetworkManager.getInstance().sendRequest(httpRequest, request);
		} catch (ControllerException e) {
			// Here an internal validation error clears the notification but leaves the session
			// envelope unchanged.
			if (e.getCode().equals("InternalValidationError")) {
				AbstractNotificationManager.clearNotification();
			}
			throw e;
		}
    }

    @SuppressWarnings("unchecked")
	@Override
    protected void finish() throws ControllerException {
    	TransactionHandler.syncInProgress = false;
    	// An empty RETCODE on a secure channel transaction stops here with the configured parse
    	// error, after the sync flag has already been cleared.
    	if (request.isSecureChannelTransaction() && CryptoUtil.isNullOrEmpty((String) response.get("RETCODE"))) {
			AbstractNotificationManager.clearNotification();
        	throw  new ControllerException("CouldNotParseHTTPResponse", 
        			AppContext.getInstance().getSettings()
        			.getError("CouldNotParseHTTPResponse").getText());
    	}
    	final List<RichText> txtList = (List<RichText>) response.get("TRANSACTIONLIST");
		try {
			// Validation failures clear the notification and are rethrown before any list is
			// stored or any screen is chosen.
			TdsMessages.validateTransactions(request, false, txtList);
		} catch (ControllerException e) {
			AbstractNotificationManager.clearNotification();
			throw e;
		}
		final String msg = (String) response.get("MESSAGE");
        final String confirmationCode = (String) response.get("CONFIRMATIONCODE");

        // Example: MESSAGE "Approved" with no code gives a popup reading just "Approved". With
        // both, the code follows a line break after the ResultHostCode label text.
        if (!CryptoUtil.isNullOrEmpty(msg) || !CryptoUtil.isNullOrEmpty(confirmationCode)) {
            final StringBuffer buf = new StringBuffer();
            if (!CryptoUtil.isNullOrEmpty(msg)) { buf.append(msg); }
            if (!CryptoUtil.isNullOrEmpty(confirmationCode)) {
            	if (!CryptoUtil.isNullOrEmpty(msg)) { buf.append('\n'); }
             	buf.append(request.getLabel("ResultHostCode").getText())
            	.append(confirmationCode);
            }
            // In the popup branch a non-empty list is stored for later while the popup shows; a
            // missing or empty list clears the notification instead. syncDone is set only in this
            // branch.
            if (txtList != null && !txtList.isEmpty()) { 
        		ContextDataManager.setValue(txtList,ContextDataManager.Type.TRANSACTION_LIST, ContextDataManager.Origin.SERVER); 
        	}
            else { 
        		AbstractNotificationManager.clearNotification();
        	}
            session.setCallback(PopupFactory.createMessageDialog(buf.toString()));
            TransactionHandler.syncDone = true;
        }
        else {
            if (txtList != null && !txtList.isEmpty()) { 
        		ContextDataManager.setValue(txtList,ContextDataManager.Type.TRANSACTION_LIST, ContextDataManager.Origin.SERVER); 
            	session.setEnvelope(MessageFactory.createTransactionListEnvelope(request, txtList));
        	}
            else { 
        		// No message, no code and no transactions: the notification is cleared, the
        		// session is handed to the controller and the main screen is opened.
        		AbstractNotificationManager.clearNotification();
        		AppController.getInstance().setSession(session);
        		AppController.getInstance().showMainScreen();
        	}        
        }
    }

}
