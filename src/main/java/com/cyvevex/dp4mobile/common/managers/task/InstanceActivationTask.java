/*
 * Sends the online instance activation request and activates the local instance from the server
 * reply. performWork fills a copy of the profile's request template with the serial number, device
 * code, registration identifier, nonce and initial vector, then sends it under the instance
 * activation profile. finish reads the activation message, challenge and user id from the response
 * and stores a non-empty user id. It then gets device info for the message from the SDK. A
 * non-zero return code becomes a ControllerException built from the instance activation profile;
 * otherwise the current handler activates the instance with the activation info and the challenge.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.DigipassAuthManager;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationHandler;
import com.cyvevex.dp4mobile.common.managers.activation2.InstanceActivationController;
import com.cyvevex.dp4mobile.common.models.activation.InstanceActivation;
import com.cyvevex.dp4mobile.common.models.activation.MultiDeviceActivation;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.utils.StringUtils;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import app.sdk.SdkBridge;
import app.sdk.result.DeviceInfo;
import session.DeviceSession;

import java.util.Hashtable;

public class InstanceActivationTask extends ManagedTask {

	// Input fields
	private String serialNumber;
	private String deviceCode;
	private String registrationId;
	private String nonce;
	private String initialVector;

	/**
	 * Filled by performWork and consumed by finish.
	 */
	private Hashtable<String, Object> response;

	public InstanceActivationTask(final DeviceSession session, String serialNumber, String deviceCode, String registrationId, String nonce, String initialVector) {
		this.session = session;
		this.serialNumber = serialNumber;
		this.deviceCode = deviceCode;
		this.registrationId = registrationId;
		this.nonce = nonce;
		this.initialVector = initialVector;
	}

	@Override
	protected void performWork() throws ControllerException {
		// The current handler must be an ActivationHandler with a MultiDeviceActivation profile,
		// or the cast throws and onError reports the failure.
		MultiDeviceActivation activation = (MultiDeviceActivation) ((ActivationHandler) (AppController.getInstance().getCurrentHandler())).currentProfile;
		InstanceActivation profile = activation.getInstanceActivation();
		// A copy of the online instance activation request, so the profile's template keeps its
		// placeholders for a later attempt.
		HttpRequest req = profile.getOnlineInstanceActivation().getRequest().copy();

		// Each of the five placeholders is filled from the matching constructor argument.
		StringUtils.replaceInMessage(req, "%_SerialNumber_%",  serialNumber);
		StringUtils.replaceInMessage(req, "%_DeviceCode_%",  deviceCode);
		StringUtils.replaceInMessage(req, "%_RegistrationIdentifier_%",  registrationId);
		StringUtils.replaceInMessage(req, "%_Nonce_%",  nonce);
		StringUtils.replaceInMessage(req, "%_InitialVector_%",  initialVector);

		response = AbstractNetworkManager.getInstance().sendRequest(req, profile);
	}


	@Override
	protected void finish() throws ControllerException {
		// A null response gives null message and challenge, but the user id read below would still
		// dereference it.
		String instanceActivationMessage = response != null ? (String) response.get("INSTANCE_ACTIVATION_MESSAGE") : null;
		String challenge = response != null ? (String) response.get("CHALLENGE") : null;
		String userId = (String) response.get("USERID");

		if (! CryptoUtil.isNullOrEmpty(userId)) {
			ContextDataManager.setValue(userId,  ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SERVER);
		}
		
		// The SDK result carries both the return code checked below and the activation info passed
		// on to the handler.
		DeviceInfo result = SdkBridge.getDeviceInfo(instanceActivationMessage);

		// Uses the same mapping as the license path, but with the instance activation profile and
		// a byte argument of 1.
		if (result.getReturnCode() != 0) {
			MultiDeviceActivation activation = (MultiDeviceActivation) ((ActivationHandler) (AppController.getInstance().getCurrentHandler())).currentProfile;
			InstanceActivation instanceActivation = activation.getInstanceActivation();
			
			throw new ControllerException(DigipassAuthManager.buildErrorFromCode(
														instanceActivation, 
														result.getReturnCode(), 
														(byte) 1
			));
		}

		((InstanceActivationController) (AppController.getInstance().getCurrentHandler())).activateInstance(result.getActivationInfo(), challenge);
	}

}
