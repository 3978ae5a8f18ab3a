package com.cyvevex.dp4mobile.common.managers.activation;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.FadParseException;
import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.DigipassAuthManager;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationHandler;
import com.cyvevex.dp4mobile.common.models.activation.ActivationFlow;
import com.cyvevex.dp4mobile.common.models.activation.ExtraActivationData;
import com.cyvevex.dp4mobile.common.models.activation.PostActivation;
import com.cyvevex.dp4mobile.common.models.activation.StandardActivation;
import com.cyvevex.dp4mobile.common.models.activation.StandardActivationEntry;
import com.cyvevex.dp4mobile.common.models.config.form.Form;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.view.SessionRules;
import com.cyvevex.dp4mobile.common.utils.FadParser;
import com.cyvevex.dp4mobile.common.utils.Notifier;
import com.cyvevex.dp4mobile.common.utils.RandomBytes;
import com.cyvevex.dp4mobile.common.utils.StringUtils;

import java.util.Hashtable;

import app.sdk.SdkBridge;
import app.sdk.result.EncryptedOutput;
import app.sdk.result.OperationResult;

/**
 * Retrieves activation data using activation settings.
 *
 */
public final class ActivationProcessHelper extends ActivationHelper {

	/**
	 * Builds the request to obtain OTP for challenge-response.
	 *
	 * @param otp            one-time password
	 * @param challenge      optional challenge
	 * @param initialVector  initial vector
	 * @param nonce          nonce
	 * @param userSetup      if profile runs in user setup mode
	 * @return the complete request
	 */
	public static HttpRequest createChallengeRequest(String otp, String challenge,
													 String initialVector, String nonce,
													 boolean userSetup) {
		// The template comes from the current controller profile and is copied, so the shared
		// template is never changed.
		PostActivation postActivation = ((ActivationHandler) AppController.getInstance().getCurrentHandler())
				.currentProfile.getPostActivation();
		HttpRequest resultRequest = postActivation.getOnlinePostActivation().getRequest().copy();
		//Check special cases.
		if (userSetup) {
			// User setup mode always uses the ZALTENOR template, even when initialVector is null.
			ZaltenorActivation.fillActivationTemplate(resultRequest, otp, initialVector, nonce, true);
		} else if (SessionRules.isMultiInstanceEnabled() && initialVector != null) {
			// Outside user setup, the ZALTENOR template is used only when the feature is enabled and
			// an initial vector is given; otherwise the generic placeholders are filled.
			ZaltenorActivation.fillActivationTemplate(resultRequest, otp, initialVector, nonce, false);
		} else {
			fillRequestParameters(resultRequest, otp);
		}

		// The challenge placeholder is always replaced in every branch, with an empty string when
		// there is no challenge.
		if (CryptoUtil.isNullOrEmpty(challenge)) {
			StringUtils.replaceInMessage(resultRequest, "%_Challenge_%", "");
		} else {
			StringUtils.replaceInMessage(resultRequest, "%_Challenge_%", challenge);
		}

		return resultRequest;
	}

	/**
	 * Fills template parameters.
	 *
	 * @param httpRequest request to fill
	 * @param otp         one-time password
	 */
	private static void fillRequestParameters(HttpRequest httpRequest, String otp) {
		// Uses the same current controller profile as createChallengeRequest, so both read the
		// same post-activation settings.
		PostActivation post = ((ActivationHandler) AppController.getInstance().getCurrentHandler())
				.currentProfile.getPostActivation();

		//Replace the values.
		StringUtils.replaceInMessage(httpRequest, "%_RegistrationIdentifier_%",
				AppController.getInstance().getCurrentActivation().getRegistrationId());
		// The serial number placeholder is filled with the active crypto info's label, not with a
		// value passed in.
		StringUtils.replaceInMessage(httpRequest, "%_SerialNumber_%",
				AbstractStorageManager.getActiveCryptoInfo().getLabel());
		String userIdentifier = AppController.getInstance().getCurrentActivation().getUserId();
		// With no user identifier, the placeholder is left in the request unreplaced.
		if (!CryptoUtil.isNullOrEmpty(userIdentifier)) {
			StringUtils.replaceInMessage(httpRequest, "%_UserIdentifier_%", userIdentifier);
		}

		// When the derivation code is used, the OTP fills both the derivation code and the OTP
		// placeholders.
		if (post.isBinding()) {
			StringUtils.replaceInMessage(httpRequest, "%_DerivationCode_%", otp);
		}
		if (StringUtils.messageContains(httpRequest, "%_OTP_%")) {
			StringUtils.replaceInMessage(httpRequest, "%_OTP_%", otp);
		}
	}

	/**
	 * Activates the SDK with information received from the server.
	 *
	 * @param information the information from the server
	 * @param userId      the user ID
	 * @throws ControllerException on a known error
	 */
	public static void activateFromServerData(Hashtable<String, Object> information, String userId)
			throws ControllerException {

		//Dependencies initialization.
		Form form = ((StandardActivationEntry) ((ActivationHandler) AppController.getInstance()
				.getCurrentHandler()).currentProfile).getActivationData();

		//Get the relevant XFAD.
		String xfad = (String) information.get("XFAD");
		// Assigned only inside the try below; every failure path throws, so it is always set by
		// the time the challenge is validated.
		FadParser xfadParser;
		// A missing or empty XFAD is rejected before any parsing or consistency check.
		if (CryptoUtil.isNullOrEmpty(xfad)) {
			throw new ControllerException("ActivationDataMissing",
					form.getError("ActivationDataMissing").getText());
		}
		//Error if the activation data is inconsistent.
		if (!matchesStoredData(xfad)) {
			// The consistency check runs on the raw XFAD string before it is parsed.
			throw new ControllerException("ActivationDataInconsistent",
					form.getError("ActivationDataInconsistent").getText());
		}
		try {
			xfadParser = new FadParser(xfad);
			// The serial is built from the first 3 label characters plus the digits extracted from
			// the XFAD; this needs a label of at least 3 characters.
			checkSerialNotActivated(xfadParser.getLabel().substring(0, 3) + FadParser.extractDigits(xfad), form);
		} catch (FadParseException e) {
			// A parse error is turned into a form error through its SDK error code.
			throw new ControllerException(DigipassAuthManager.buildErrorFromResult(form,
					new EncryptedOutput(e.errorCode), 0), e);
		}

		//Challenge conversion and validation.
		String challenge = (String) information.get("CHALLENGE");
		// The challenge may be null here; validateChallenge decides whether that is accepted.
		validateChallenge(xfadParser, challenge);

		//Store the userId
		AppController.getInstance().getCurrentActivation().setRegistrationId(userId);
		// The pending user identifier is persisted before any context data is stored, so it is
		// kept even if a later step fails.
		AbstractStorageManager.getInstance().save();

		//Store the received data in the context.
		String erc = (String) information.get("XERC");
		String returnedUserId = (String) information.get("USERID");
		// The full XFAD is always stored; the ERC, user ID and challenge are stored only when they
		// are non-empty.
		ContextDataManager.setValue(xfad, ContextDataManager.Type.FULL_ACTIVATION_DATA,
				ContextDataManager.Origin.SERVER);
		if (!CryptoUtil.isNullOrEmpty(erc)) {
			ContextDataManager.setValue(erc, ContextDataManager.Type.ERC, ContextDataManager.Origin.SERVER);
		}
		if (!CryptoUtil.isNullOrEmpty(returnedUserId)) {
			ContextDataManager.setValue(returnedUserId, ContextDataManager.Type.USER_ID,
					ContextDataManager.Origin.SERVER);
		}
		if (!CryptoUtil.isNullOrEmpty(challenge)) {
			ContextDataManager.setValue(challenge, ContextDataManager.Type.CHALLENGE,
					ContextDataManager.Origin.SERVER);
		}
	}

	/**
	 * Validates the activation code depending on digipass settings.
	 *
	 * @param activation     current activation page
	 * @param fad            current data
	 * @param previousFad    optional other data
	 * @param activationCode current activation code
	 * @throws ControllerException on a known error
	 */
	public static void validateActivationCode(StandardActivation activation, FadParser fad, FadParser previousFad,
											  String activationCode)
			throws ControllerException {
		// An empty code is checked first, so the length checks below never see a null code.
		if (CryptoUtil.isNullOrEmpty(activationCode)) {
			throw new ControllerException("ActivationCodeEmpty",
					activation.getError("ActivationCodeEmpty").getText());
		}
		else if (previousFad == null &&
				activationCode.length() != SessionRules.getCodeLength(fad)) {
			throw new ControllerException("ActivationCodeIncorrectLength",
					activation.getError("ActivationCodeIncorrectLength").getText());
		}
		else if (previousFad != null &&
				activationCode.length() != SessionRules.getCodeLength(fad) &&
				activationCode.length() != SessionRules.getCodeLength(previousFad)) {
			throw new ControllerException("ActivationCodeIncorrectLength",
					activation.getError("ActivationCodeIncorrectLength").getText());
		}

	}

	/**
	 * Validates the user ID as non empty depending on session rules.
	 *
	 * @param extraActivationData current data
	 * @param userId the current value
	 * @throws ControllerException on a known error
	 */
	public static void validateUserIdentifier(ExtraActivationData extraActivationData, String userId) throws ControllerException {
		// The user identifier is required only when the alternate session flag is set.
		if (SessionRules.isUserIdMandatory() && CryptoUtil.isNullOrEmpty(userId)) {
			throw new ControllerException("UserIdentifierEmpty",
					extraActivationData.getError("UserIdentifierEmpty").getText());
		}
	}

	/**
	 * Validates the serial number length.
	 *
	 * @param form   current page
	 * @param serial the serial number
	 * @param isFad  if the long serial number length is expected
	 * @throws ControllerException on a known error
	 */
	public static void validateSerialNumber(Form form, final String serial, boolean isFad) throws ControllerException {
		final int defaultLength;
		if (isFad) {
			// The long form of the serial has 10 characters and the short form 7; any other length
			// is rejected.
			defaultLength = 10;
		} else {
			defaultLength = 7;
		}

		// The empty check runs first, so length() is never called on a null serial.
		if (CryptoUtil.isNullOrEmpty(serial)) {
			throw new ControllerException("SerialNumberEmpty", form.getError("SerialNumberEmpty").getText());
		}
		if (serial.length() != defaultLength) {
			throw new ControllerException("SerialNumberIncorrectLength",
					form.getError("SerialNumberIncorrectLength").getText());
		}
	}

	/**
	 * Validates the serial number was properly input.
	 *
	 * @param fad          current FAD data
	 * @param form         current page
	 * @param serialNumber the current value
	 * @throws ControllerException on a known error
	 */
	public static void validateSerialNumberPresence(FadParser fad, Form form, String serialNumber)
			throws ControllerException {
		// An empty serial is always rejected: the token engine needs one to activate (-4009 without
		// it), and the activation data holds no flag that makes it optional.
		if (CryptoUtil.isNullOrEmpty(serialNumber)) {
			throw new ControllerException("SerialNumberEmpty", form.getError("SerialNumberEmpty").getText());
		}
	}

	/**
	 * Returns the static vector depending on information provided.
	 *
	 * @param activationCode current activation code
	 * @return the static vector
	 */
	private static String selectStaticVector(String activationCode) {
		// The legacy static vector is used only when it is configured and the activation code length
		// matches the default FAD's code length; otherwise the static vector is returned.
		String staticVector = AppContext.getInstance().getActivationFlow().getStaticVector();
		String legacyStaticVector = AppContext.getInstance().getActivationFlow().getStaticVectorLegacy();
		//Case where there is a legacy static vector.
		if (!CryptoUtil.isNullOrEmpty(legacyStaticVector)) {
			// With no default FAD stored, the static vector is returned; activationCode must be
			// non-null once a legacy static vector exists.
			FadParser fad = AbstractStorageManager.getDefaultCryptoInfo();
			//The legacy static vector is used only if the activation code is the
			// same length as the default code length from the FAD.
			if (fad == null || activationCode.length() != SessionRules.getCodeLength(fad)) {
				return staticVector;
			} else {
				return legacyStaticVector;
			}
		} else {
			return staticVector;
		}
	}

	/**
	 * Builds the request to get nonce value.
	 *
	 * @param registrationId    registration identifier
	 * @param authorizationCode authorization code
	 * @param activationCode    activation code
	 * @return the complete request
	 */
	public static HttpRequest createNonceRequest(String registrationId,
												 String authorizationCode, String activationCode) {
		StandardActivation activation = ((StandardActivationEntry) ((ActivationHandler) AppController
				.getInstance().getCurrentHandler()).currentProfile).getActivationData();
		// The request builder is copied so that the placeholder replacement does not change the
		// shared builder.
		HttpRequest request = activation.getOnlineActivationData().getRequest().copy();
		StringUtils.replaceInMessage(request, "%_RegistrationIdentifier_%", registrationId);
		if (StringUtils.messageContains(request, "%_Nonce_%")) {
			//Random nonce.
			byte[] nonceArray = RandomBytes.generateBytes(32);
			String clientNonce = CryptoUtil.bytesToHex(nonceArray);
			if (clientNonce != null) {
				//Store the nonce in the context.
				ContextDataManager.setValue(clientNonce, ContextDataManager.Type.CLIENT_NONCE,
						ContextDataManager.Origin.SERVER);
			}
			// The placeholder is replaced even when the encoding returned null; in that case no
			// nonce is stored.
			StringUtils.replaceInMessage(request, "%_Nonce_%", clientNonce);
		}
		// The authorization code placeholder is filled only when the nonce call requires one.
		if (activation.getOnlineActivationData().isUseAuthorizationCode()) {
			StringUtils.replaceInMessage(request, "%_AuthorizationCode_%", authorizationCode);
		}
		return request;
	}

	/**
	 * Activates the SDK with the activation code.
	 *
	 * @param serialNumber   serial number
	 * @param pin            PIN to use
	 * @param passwordConfirmation the PIN typed again
	 * @param userId         user id
	 * @param activationCode activation code to use
	 * @param xerc           encrypted registration code
	 * @param challenge      optional challenge
	 * @throws ControllerException on a known error
	 */
	public static void activateWithActivationCode(String serialNumber, String pin,
												  String passwordConfirmation, String userId, String activationCode,
												  String xerc, String challenge)
			throws ControllerException {
		//Get controller and activation pages.
		ActivationHandler controller = (ActivationHandler) AppController.getInstance()
				.getCurrentHandler();
		// The cast assumes the current profile is a StandardActivationEntry; any other profile
		// type throws ClassCastException.
		StandardActivation activation = ((StandardActivationEntry) controller.currentProfile).getActivationData();

		OperationResult result;
		//Compute the cryptogram.
		result = SdkBridge.signWithTexts(
				selectStaticVector(activationCode),
				serialNumber.toUpperCase(),
				activationCode,
				xerc,
				null,
				pin,
				AbstractKeyManager.getInstance().getUserKey(),
				AppController.getInstance().getCurrentActivation().getDynamicVector()
		);

		//End case of error.
		if (result.getReturnCode() == -4027 ||
				result.getReturnCode() == -4026 ||
				result.getReturnCode() == -4025 ||
				result.getReturnCode() == -4028) {
			// These four return codes set ready back before handleResult runs.
			controller.ready = true;
		}
		//If error, clear stored activation code and serial number.
		if (result.getReturnCode() == -4023) {
			// Return code -4023 clears the stored activation code and serial number, so they are
			// not reused on the next attempt.
			ContextDataManager.clear(ContextDataManager.Type.ACTIVATION_CODE);
			ContextDataManager.clear(ContextDataManager.Type.SERIAL_NUMBER);
		}
		//Handle the resulting code.
		DigipassAuthManager.handleResult(activation, result, false, 0, (byte) 0);

		//Save user ID. Only if not empty.
		if (!CryptoUtil.isNullOrEmpty(userId)) {
			AppController.getInstance().getCurrentActivation().setUserId(userId);
		}

		//Save the new cryptogram.
		saveActivation(result.getCryptogram(), pin);
	}

	/**
	 * Activates the SDK with the FAD data.
	 *
	 * @param password         password to use
	 * @param passwordConfirm  password confirmation
	 * @param userId           user id
	 * @param fad              FAD data
	 * @param xerc             encrypted registration code
	 * @param challenge        optional challenge
	 * @param zaltenorDataRequest data request
	 * @throws ControllerException on a known error
	 */
	public static void activateWithFadData(String password, String passwordConfirm, String userId,
										   String fad, String xerc, String challenge,
										   String zaltenorDataRequest)
			throws ControllerException {
		//Get controller and activation pages.
		ActivationHandler controller = (ActivationHandler) AppController.getInstance()
				.getCurrentHandler();
		// Both forms come from the same StandardActivationEntry; parse errors are reported on
		// the activation page and validation errors on the login form.
		StandardActivation activation = ((StandardActivationEntry) controller.currentProfile).getActivationData();
		Form loginForm = ((StandardActivationEntry) controller.currentProfile).getExtraActivationData();

		//Create the FAD parser.
		FadParser fadParser;
		try {
			// The FAD is parsed before ready is lowered, so a parse error leaves ready unchanged.
			fadParser = new FadParser(fad);
		} catch (FadParseException e) {
			throw new ControllerException(DigipassAuthManager.buildErrorFromResult(
					activation, new EncryptedOutput(e.errorCode), 0),
					e
			);
		}

		// From here on, a user ID error thrown below leaves ready false; only a password error
		// puts it back.
		controller.ready = false;
		try {
			//Verify the password(s) according digipass settings.
			validatePassword(fadParser, password, passwordConfirm, loginForm);
		} catch (ControllerException e) {
			controller.ready = true;
			throw e;
		}
		//Validate the user id presence if required.
		if (AppContext.getInstance().getActivationFlow().isUseUserIdentifier() && CryptoUtil.isNullOrEmpty(userId)) {
			throw new ControllerException("UserIdentifierEmpty",
					loginForm.getError("UserIdentifierEmpty").getText());
		}

		OperationResult result;
		//Obtain the result according to digipass settings.
		result = SdkBridge.signWithNames(
				fad,
				xerc,
				challenge,
				zaltenorDataRequest,
				password,
				AbstractKeyManager.getInstance().getUserKey(),
				AppController.getInstance().getCurrentActivation().getDynamicVector()
		);

		// These four return codes set ready back before the detailed result handling runs.
		if (result.getReturnCode() == -4027 ||
				result.getReturnCode() == -4026 ||
				result.getReturnCode() == -4025 ||
				result.getReturnCode() == -4028) {
			controller.ready = true;
		}
		//Handle the resulting code.
		DigipassAuthManager.handleResultDetailed(activation, result, true, fad, 0, (byte) 0);

		//Save user ID. Only if not empty.
		if (!CryptoUtil.isNullOrEmpty(userId)) {
			AppController.getInstance().getCurrentActivation().setUserId(userId);
		}

		//Save the new cryptogram.
		saveActivation(result.getCryptogram(), password);
	}

	/**
	 * Activates the SDK with the password.
	 *
	 * @param serialNumber       serial number
	 * @param activationCode     activation code to use
	 * @param activationPassword activation password
	 * @param userId             user id
	 * @param xerc               encrypted registration code
	 * @param challenge          optional challenge
	 * @param pin                eventual pin
	 * @param pinConfirm         eventual pin confirmation
	 * @throws ControllerException on a known error
	 */
	public static void activateWithPassword(String serialNumber, String activationCode,
											String activationPassword, String userId, String xerc,
											String challenge, String pin, String pinConfirm)
			throws ControllerException {
		//Dependencies initialization.
		//Get general application data.
		ActivationFlow flow = AppContext.getInstance().getActivationFlow();
		//Get controller and activation pages.
		ActivationHandler controller = (ActivationHandler) AppController.getInstance()
				.getCurrentHandler();
		StandardActivation activation = ((StandardActivationEntry) controller.currentProfile).getActivationData();
		Form loginForm = ((StandardActivationEntry) controller.currentProfile).getExtraActivationData();

		// The password rules come from the active crypto info rather than from data passed in.
		FadParser fadParser = AbstractStorageManager.getActiveCryptoInfo();
		String activationXerc;
		// The XERC is sent only when the page's XERC settings are enabled; otherwise null is
		// passed.
		if (!activation.getOfflineActivationData().isUseErc()) {
			activationXerc = null;
		} else {
			activationXerc = xerc;
		}
		controller.ready = false;
		try {
			//Verify the password(s) according digipass settings.
			validatePassword(fadParser, pin, pinConfirm, loginForm);
		} catch (ControllerException e) {
			controller.ready = true;
			throw e;
		}
		//Validate the serial number value if required.
		if (CryptoUtil.isNullOrEmpty(serialNumber)) {
			throw new ControllerException("SerialNumberEmpty",
					activation.getError("SerialNumberEmpty").getText());
		}

		//Serial number needs to be corrected by concatenation if it is only 7 digits.
		String correctSerial;
		// The serial is not empty here; a 7-character serial gets the 3-character label prefix,
		// making 10 characters.
		if (serialNumber.length() == 7) {
			//Prefix with the first 3 characters of the digipass label.
			correctSerial = fadParser.getLabel().substring(0, 3) + serialNumber;
		} else {
			correctSerial = serialNumber;
		}

		//Check the serial number.
		checkSerialNotActivated(correctSerial, activation);

		//Check the activation code is present.
		if (CryptoUtil.isNullOrEmpty(activationCode)) {
			throw new ControllerException("ActivationCodeEmpty",
					activation.getError("ActivationCodeEmpty").getText());
		}

		//Check the activation password if required.
		if (activation.isUseActivationPassword()) {
			//Throw an error if the password is empty.
			if (CryptoUtil.isNullOrEmpty(activationPassword)) {
				throw new ControllerException("ActivationPasswordEmpty",
						activation.getError("ActivationPasswordEmpty").getText());
			}
			//Validate the password
			if (activation.isChecksumOnActivationPassword() && !Notifier.isChecksumValid(activationPassword)) {
				throw new ControllerException("ActivationPasswordInvalid",
						activation.getError("ActivationPasswordInvalid").getText());
			}
		}
		//Validate user ID immediately.
		if (flow.isUseUserIdentifier() && CryptoUtil.isNullOrEmpty(userId)) {
			throw new ControllerException("UserIdentifierEmpty",
					loginForm.getError("UserIdentifierEmpty").getText());
		}

		//Validate the challenge.
		validateChallenge(fadParser, challenge);

		OperationResult result;
		//Obtain the result according to digipass settings.
		result = SdkBridge.signWithTexts(
				selectStaticVector(activationCode),
				correctSerial.toUpperCase(),
				activationCode,
				activationXerc,
				activationPassword,
				pin,
				AbstractKeyManager.getInstance().getUserKey(),
				AppController.getInstance().getCurrentActivation().getDynamicVector()
		);

		// These four return codes set ready back before handleResult runs.
		if (result.getReturnCode() == -4027 ||
				result.getReturnCode() == -4026 ||
				result.getReturnCode() == -4025 ||
				result.getReturnCode() == -4028) {
			controller.ready = true;
		}
		//Handle the resulting code.
		DigipassAuthManager.handleResult(activation, result, activation.isUseActivationPassword(), 0, (byte) 0);

		//Save user ID. Only if not empty.
		if (!CryptoUtil.isNullOrEmpty(userId) && flow.isUseUserIdentifier()) {
			AppController.getInstance().getCurrentActivation().setUserId(userId);
		}

		//Save the new cryptogram.
		saveActivation(result.getCryptogram(), pin);
	}
}
