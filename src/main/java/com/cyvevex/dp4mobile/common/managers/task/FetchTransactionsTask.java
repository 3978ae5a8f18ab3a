/*
 * Sends a signed OTP request for pending transactions and routes the reply to the session.
 * performWork builds and sends the request and keeps the parsed response in a field, and finish
 * reads that field, so finish relies on performWork having completed first. finish checks the
 * return code on secure channel requests, validates the list and stores it, then selects the
 * single entry through the current TransactionHandler or shows the list. Each handled error path
 * clears the notification and puts an error envelope on the session, when there is one, before
 * rethrowing.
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
import session.DeviceSession;

import java.util.Hashtable;
import java.util.List;

public class FetchTransactionsTask extends ManagedTask {
	
    private String otp;
    private TransactionDataSigning request;
    private Hashtable<String,Object> response;
	
    public FetchTransactionsTask(TransactionDataSigning request, DeviceSession session, String otp) {
        this.session = session;
        this.otp = otp;
        this.request = request;
    }
    
    @Override
    protected void performWork() throws ControllerException {
    	// The static flag is shared with TransactionHandler and is cleared at the start of every
    	// fetch, before any network call can fail.
    	TransactionHandler.transactionSelected = false;
        
        try {
            HttpRequest httpRequest = TdsMessages.buildSignedOtpRequest(request, otp);
			// Sending TDS request
			response = AbstractNetworkManager.getInstance().sendRequest(httpRequest, request);
		} catch (ControllerException e) {
			// Only an internal validation failure gets the notification cleared and an error
			// envelope; exceptions with other codes are rethrown with the session left as it was.
			if (e.getCode().equals("InternalValidationError")) {
				AbstractNotificationManager.clearNotification();
				if (session != null) { 
					session.setEnvelope(MessageFactory.createErrorEnvelope());
				} 
			}
			throw e;
		}
    }

    @Override
    protected void finish() throws ControllerException {
    	// For secure channel transactions a missing or empty RETCODE means the reply could not be
    	// read, so the task fails with the configured CouldNotParseHTTPResponse text instead of
    	// going on to the list.
    	if (request.isSecureChannelTransaction() && CryptoUtil.isNullOrEmpty((String) response.get("RETCODE"))) {
			AbstractNotificationManager.clearNotification();
    		if (session != null) {
    			session.setEnvelope(MessageFactory.createErrorEnvelope());
    		}
        	throw  new ControllerException("CouldNotParseHTTPResponse", 
        			AppContext.getInstance().getSettings()
        			.getError("CouldNotParseHTTPResponse").getText());
    	}
		@SuppressWarnings("unchecked")
    	final List<RichText> txtList = (List<RichText>) response.get("TRANSACTIONLIST");
		try {
			// The true argument marks this as the fetch path; TransactionResponseTask passes false
			// for the same check.
			TdsMessages.validateTransactions(request, true, txtList);
		} catch (ControllerException e) {
			// Clear notification in case of an error
			AbstractNotificationManager.clearNotification();
			if (session != null) {
				session.setEnvelope(MessageFactory.createErrorEnvelope());
			}
			throw e;
		}
		// Keep the transaction list
		ContextDataManager.setValue(txtList,ContextDataManager.Type.TRANSACTION_LIST, ContextDataManager.Origin.SERVER);
		// Keep reference to selected transaction
		if (txtList.size() == 1) {
			final RichText txt = txtList.get(0);
			
			// With exactly one transaction the list screen is skipped. The old selection is
			// cleared before the new one is stored, then the current handler, which must be a
			// TransactionHandler or the cast fails, selects it directly.
			ContextDataManager.clear(ContextDataManager.Type.SELECTED_TRANSACTION);
			ContextDataManager.updateValue(txt,ContextDataManager.Type.SELECTED_TRANSACTION);
			
			TransactionHandler transactionHandler = (TransactionHandler) AppController.getInstance().getCurrentHandler();
            transactionHandler.selectTransaction(txt);
		}
		else {
	    	// Reached for zero entries as well as for several, and here the session is used
	    	// without a null check.
	    	session.setEnvelope(MessageFactory.createTransactionListEnvelope(request, txtList));
		}
    }
}
