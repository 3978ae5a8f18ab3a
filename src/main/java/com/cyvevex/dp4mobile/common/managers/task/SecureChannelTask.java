/*
 * Accepts a secure channel transaction on the server, then opens the secure channel flow on the
 * message it returns. performWork fills a copy of the transaction's accept request with the serial
 * number and challenge, clears the current notification and sends the request. finish stores the
 * returned message and the challenge as server-origin context data. It then makes a new
 * SecureChannelFlow the current handler and moves it to step 17.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.AbstractNotificationManager;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.activation2.SecureChannelFlow;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.action.SecureTransaction;
import com.cyvevex.dp4mobile.common.models.view.MessageFactory;
import com.cyvevex.dp4mobile.common.utils.StringUtils;
import session.DeviceSession;

import java.util.Hashtable;

public class SecureChannelTask extends ManagedTask {
	
	private SecureTransaction secureChannelRequest;

	// Input fields
	private String serialNumber;
	private String challenge;

	private Hashtable<String, Object> response;

	public SecureChannelTask(DeviceSession session, SecureTransaction secureChannelRequest, String serialNumber, String challenge) {
		this.session = session;
		this.secureChannelRequest = secureChannelRequest;
		this.serialNumber = serialNumber;
		this.challenge = challenge;
	}

	@Override
	protected void performWork() throws ControllerException {
		try {
			// Working on a copy keeps the transaction's template, with its placeholders, intact
			// for a later accept.
			HttpRequest req = secureChannelRequest.getAcceptAction().copy();

			StringUtils.replaceInMessage(req, "%_SerialNumber_%",  serialNumber);
			StringUtils.replaceInMessage(req, "%_Challenge_%",  challenge);

			AbstractNotificationManager.clearNotification();
			response = AbstractNetworkManager.getInstance().sendRequest(req, secureChannelRequest);
		} catch (ControllerException e) {
			// An internal validation error also sets a validation error envelope, when a session
			// exists; the exception is then rethrown so that onError still reports it.
			if(e.getCode().equals("InternalValidationError") && session != null) {
				session.setEnvelope(MessageFactory.createValidationErrorEnvelope());
			}

			throw e;
		}
	}


	@Override
	protected void finish() throws ControllerException {
		// Read from the response that performWork stored; the message and the challenge are both
		// stored before the flow is created.
		String message = (String) response.get("SECURE_CHANNEL_MESSAGE");
		
		ContextDataManager.setValue(message, ContextDataManager.Type.SECURE_CHANNEL_MESSAGE, ContextDataManager.Origin.SERVER);
		ContextDataManager.setValue(challenge, ContextDataManager.Type.CHALLENGE_KEY, ContextDataManager.Origin.SERVER);

		SecureChannelFlow flow = new SecureChannelFlow(session, secureChannelRequest);

		// Put in detail mode (the message is the one just fetched) before becoming the current
		// handler, then moved to step 17.
		flow.setDetailMode();
		AppController.getInstance().setCurrentHandler(flow);
		flow.handleStep(17);
	}

}
