/*
 * Activates a token against the server in one of two ways, chosen by
 * SessionRules.isMultiInstanceEnabled. With multi-instance, performWork derives a cipher key from
 * the activation password and sends an activation request, and finish passes the response and the
 * same key to ZaltenorActivation.activate. Otherwise a nonce request is sent and
 * activateFromServerData processes the reply. finish then reads the full activation data and user
 * id from server context data and picks the next step: a consent envelope, an activation envelope,
 * or an immediate full activation.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.FadParseException;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.DigipassAuthManager;
import com.cyvevex.dp4mobile.common.managers.activation.ActivationProcessHelper;
import com.cyvevex.dp4mobile.common.managers.activation.ZaltenorActivation;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationFlowController;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationHandler;
import com.cyvevex.dp4mobile.common.models.activation.ExtraActivationData;
import com.cyvevex.dp4mobile.common.models.activation.StandardActivation;
import com.cyvevex.dp4mobile.common.models.activation.StandardActivationEntry;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.view.MessageFactory;
import com.cyvevex.dp4mobile.common.models.view.SessionRules;
import com.cyvevex.dp4mobile.common.utils.FadParser;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import app.sdk.result.EncryptedOutput;
import app.crypto.model.FiveValueRecord;
import session.DeviceSession;

import java.util.Hashtable;

public class ServerActivationTask extends ManagedTask {
	
	// Input fields
	private String registrationId;
	private String authorizationCode;
	private String activationPassword;

	/**
	 * Written in performWork and read in finish.
	 */
	Hashtable<String, Object> response;
	/**
	 * Set only on the multi-instance path and stays null otherwise; finish reads the flag again to
	 * decide whether to use it.
	 */
	FiveValueRecord cipherKey;

	public ServerActivationTask(final DeviceSession session, String registrationId, String authorizationCode, String activationPassword) {
		this.session = session;
		this.registrationId = registrationId;
		this.authorizationCode = authorizationCode;
		this.activationPassword = activationPassword;
	}


	@Override
	protected void performWork() throws ControllerException {
		// Assumes the current handler is an ActivationHandler whose profile is a
		// StandardActivationEntry; otherwise a ClassCastException reaches onError.
		StandardActivationEntry activation = (StandardActivationEntry) ((ActivationHandler) (AppController.getInstance().getCurrentHandler())).currentProfile;
		StandardActivation profile = activation.getActivationData();
		if (SessionRules.isMultiInstanceEnabled()) {
			cipherKey = ZaltenorActivation.createDerivationData(activationPassword);
			// The current handler's forceNewSession flag is passed here and again to activate in
			// finish.
			HttpRequest req = ZaltenorActivation.buildActivationRequest(registrationId, authorizationCode,  cipherKey, ((ActivationHandler) AppController.getInstance().getCurrentHandler()).forceNewSession);
			response = AbstractNetworkManager.getInstance().sendRequest(req, profile);
		} else {
			HttpRequest req = ActivationProcessHelper.createNonceRequest(registrationId, authorizationCode, activationPassword);
			response = AbstractNetworkManager.getInstance().sendRequest(req, profile);
		}
	}


	@Override
	protected void finish() throws ControllerException {
		if (SessionRules.isMultiInstanceEnabled()) {
			ZaltenorActivation.activate(response, registrationId, cipherKey, ((ActivationHandler) AppController.getInstance().getCurrentHandler()).forceNewSession);
		} else {
			ActivationProcessHelper.activateFromServerData(response, registrationId);
		}
		
		StandardActivationEntry activation = (StandardActivationEntry) ((ActivationHandler) (AppController.getInstance().getCurrentHandler())).currentProfile;
		StandardActivation profile = activation.getActivationData();
		ExtraActivationData options = activation.getExtraActivationData();
		boolean isAgreedToGetConsent = false;

		try {
			// Both values are read as server-origin context data; a parse failure of this data
			// becomes the FadParseException handled at the end.
			String fad = (String) ContextDataManager.get(ContextDataManager.Type.FULL_ACTIVATION_DATA, ContextDataManager.Origin.SERVER);
			String userId = (String) ContextDataManager.get(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SERVER);
			FadParser parser = new FadParser(fad);
			// Consent can be offered only when split password input is on.
			isAgreedToGetConsent = SessionRules.isSplitPasswordInput();
			// A non-empty server user id counts as a completed activation check. When user
			// identifiers are in use and no user id came back, consent is deferred until after the
			// first authentication.
			boolean isToCheckActivationDone = ! CryptoUtil.isNullOrEmpty(userId);
			boolean isConsentAfterFirstAuth = AppContext.getInstance().getActivationFlow().isUseUserIdentifier() && ! isToCheckActivationDone;
			
			// Ready data with consent allowed and not deferred gives the consent envelope; ready
			// data or deferred consent gives the activation envelope; anything else submits full
			// activation at once, which needs an ActivationFlowController as the current handler.
			// Example: ready data, split input off and a user id present give the activation
			// envelope.
			if (parser.isReady() && isAgreedToGetConsent && ! isConsentAfterFirstAuth) {
				session.setEnvelope(MessageFactory.createConsentEnvelope(options, userId, parser.isReady(), parser.getLength()));
			} else if (parser.isReady() || isConsentAfterFirstAuth) {
				session.setEnvelope(MessageFactory.createActivationEnvelope(activation, userId, parser.isReady(), parser.getLength(), isConsentAfterFirstAuth));
			} else { 
				((ActivationFlowController) (AppController.getInstance().getCurrentHandler())).submitFullActivation();
			}
		} catch (FadParseException e) {
			// The parse error code is wrapped as an EncryptedOutput and mapped to a
			// ControllerException using the standard activation profile, with the parse exception
			// kept as the cause.
			throw new ControllerException(DigipassAuthManager.buildErrorFromResult(
					profile, 
					new EncryptedOutput(e.errorCode),
					0
			), e);
		}
	}

}
