/*
 * Registers a device with the server, then activates or replaces the local instance using the
 * license message it gets back. performWork derives a session key from the encrypted key, builds
 * the registration request from the serial number, device code and key, and sends it under the
 * current handler's license activation profile. finish, which the base task runs after
 * performWork, decrypts the response with the same serial number and key and reads device info
 * from the message. It turns any non-zero return code into a ControllerException, which
 * ManagedTask reports as an error dialog.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.DigipassAuthManager;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationHandler;
import com.cyvevex.dp4mobile.common.managers.activation2.InstanceActivationController;
import com.cyvevex.dp4mobile.common.models.activation.LicenseActivation;
import com.cyvevex.dp4mobile.common.models.activation.MultiDeviceActivation;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import app.crypto.model.FiveValueRecord;
import app.sdk.SdkBridge;
import app.sdk.result.DeviceInfo;
import session.DeviceSession;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.managers.activation.ZaltenorActivation;

import java.util.Hashtable;

public class ChallengeVerificationTask extends ManagedTask {

	// Input fields
	private String serialNumber;
	private String deviceCode;
	private String encryptedKey;

	/**
	 * Written by performWork and read by finish; the two calls share their data through these
	 * fields.
	 */
	Hashtable<String, Object> response;
	/**
	 * Derived once in performWork and reused in finish to decrypt the response, so both steps work
	 * with the same key.
	 */
	FiveValueRecord sessionKey;

	private String message;

	public ChallengeVerificationTask(DeviceSession session, String serialNumber, String deviceCode, String encryptedKey) {
		this.session = session;
		this.serialNumber = serialNumber;
		this.deviceCode = deviceCode;
		this.encryptedKey = encryptedKey;
	}

	@Override
	protected void performWork() throws ControllerException {
		// The current handler must be an ActivationHandler whose profile is a
		// MultiDeviceActivation, or the cast throws and onError reports the failure.
		LicenseActivation profile = ((MultiDeviceActivation) ((ActivationHandler) (AppController.getInstance().getCurrentHandler())).currentProfile).getLicenseActivation();

		sessionKey = ZaltenorActivation.createDerivationData(encryptedKey);

		HttpRequest req = ZaltenorActivation.buildRegistrationRequest(serialNumber, deviceCode, sessionKey);
		response = AbstractNetworkManager.getInstance().sendRequest(req, profile);
	}

	@Override
	protected void finish() throws ControllerException {
		message = ZaltenorActivation.decryptLicenseMessage(response, serialNumber, sessionKey);
		DeviceInfo result = SdkBridge.getDeviceInfo(message);
		
		// Zero means success; any other code is mapped to an error using the license activation
		// profile and a byte argument of 0.
		if(result.getReturnCode() != 0) {
			MultiDeviceActivation activation = (MultiDeviceActivation) ((ActivationHandler) (AppController.getInstance().getCurrentHandler())).currentProfile;
			LicenseActivation licenseActivation = activation.getLicenseActivation();
			
			throw new ControllerException(DigipassAuthManager.buildErrorFromCode(
														licenseActivation, 
														result.getReturnCode(), 
														(byte) 0
			));
		}
		
		// The user id is stored only when the server sent a non-empty one.
		String userId = (String) response.get("USERID");
		
		if (!CryptoUtil.isNullOrEmpty(userId)) {
			ContextDataManager.setValue(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SERVER);
		}
		
		((InstanceActivationController) (AppController.getInstance().getCurrentHandler())).activateOrReplaceInstance(result.getActivationInfo());
	}

}
