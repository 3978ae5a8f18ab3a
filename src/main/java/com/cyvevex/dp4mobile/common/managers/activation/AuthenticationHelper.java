package com.cyvevex.dp4mobile.common.managers.activation;

import com.cyvevex.digipass.sdk.models.ActivationInfo;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.CancelledException;
import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.AbstractPinFallbackManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.DialogManager;
import com.cyvevex.dp4mobile.common.managers.DigipassAuthManager;
import com.cyvevex.dp4mobile.common.managers.SessionManager;
import com.cyvevex.dp4mobile.common.managers.activation2.InstanceActivationController;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionData;
import com.cyvevex.dp4mobile.common.models.activation.BaseActivation;
import com.cyvevex.dp4mobile.common.models.activation.LicenseActivation;
import com.cyvevex.dp4mobile.common.models.activation.MultiDeviceActivation;
import com.cyvevex.dp4mobile.common.models.activation.PostActivation;
import com.cyvevex.dp4mobile.common.models.config.form.Form;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.view.SessionRules;
import com.cyvevex.dp4mobile.common.utils.FadParser;
import com.cyvevex.dp4mobile.common.utils.StringUtils;

import java.util.List;
import java.util.Map;

import app.sdk.SdkBridge;
import app.sdk.result.OperationResult;
import app.sdk.result.TransactionInfo;

/**
 * Retrieves authentication result using various activation settings.
 *
 */

public class AuthenticationHelper extends ActivationHelper {

	/**
	 * Authenticates with biometrics.
	 *
	 * @param activation			current activation page
	 * @param activationInfo		activation info
	 * @param optionalPin			optional PIN
	 * @param optionalPinConfirm	optional PIN confirmation
	 * @param userIdentifier		optional user identifier to store
	 * @throws ControllerException on a known error
	 * @throws CancelledException  when a dialog reports a cancel
	 */
	public static void activate(MultiDeviceActivation activation, ActivationInfo activationInfo,
												  String optionalPin, String optionalPinConfirm, String userIdentifier)
			throws ControllerException, CancelledException {
		//Dependencies initialisation.
		Form form = activation.getInstanceActivation();
		// Active crypto info supplies the label used to look up and store the PIN below; it must
		// be non-null before the biometric branch runs.
		FadParser fad = AbstractStorageManager.getActiveCryptoInfo();

		// Starts as the caller's PIN; the biometric branch replaces it with the fallback code or a
		// stored PIN.
		String pin = optionalPin;
		String pinConfirm = optionalPinConfirm;

		String title = null;
		String cancelText = null;
		String errorText = null;
		String cancelFingerprint = null;
		String biometricFallbackText = null;
		String fallback = null;

		//Get the label and build necessary labels for fingerprint dialogs.
		if (SessionRules.isBiometricUsed()) {
			// Preferred mode 0 selects the fingerprint texts; any other value selects the face
			// texts.
			if (SessionRules.getBiometricMode() == 0) {
				title = form.getLabel("BiometricFingerprintRecognitionDescriptionMessage").getText();
				biometricFallbackText = form.getLabel("BiometricFingerprintRecognitionFallbackDescriptionMessage").getText();
				errorText = form.getError("BiometricFingerprintRecognitionAuthenticationFailed").getText();
			} else {
				title = form.getLabel("BiometricFaceRecognitionDescriptionMessage").getText();
				biometricFallbackText = form.getLabel("BiometricFaceRecognitionFallbackDescriptionMessage").getText();
				errorText = form.getError("BiometricFaceRecognitionAuthenticationFailed").getText();
			}
			fallback = form.getButton("Fallback").getText();
			// The fallback button is offered only when the PIN fallback setting is on and a
			// non-empty PIN is already stored for this label.
			boolean showFallback = AppContext.getInstance().getSettings().isAllowPasswordFallback() &&
					DialogManager.getInstance().loadCredential(fad.getLabel()) != null &&
					!DialogManager.getInstance().loadCredential(fad.getLabel()).isEmpty();
			//Show first dialog.
			cancelText = form.getButton("Cancel").getText();
			Map.Entry<Integer, String> resultPin = DialogManager.getInstance().showBiometricPrompt(
					title,
					SessionRules.getBiometricMode(),
					cancelText,
					errorText,
					fallback,
					showFallback
			);

			//Treat authentication errors.
			if (resultPin.getKey() == 1) {
				// Key 1 means the dialog failed; throwDialogFailure always throws, so the return
				// after it is never reached.
				throwDialogFailure(errorText, resultPin);
				return;
			} else if (resultPin.getKey() == 2) {
				// Key 2 from the dialog is reported as a CancelledException rather than a
				// ControllerException.
				throw new CancelledException();
			} else if (resultPin.getKey() == 3) {
				cancelFingerprint = form.getButton("Cancel").getText();
				String ok = form.getButton("OK").getText();
				//Show dialog if fallback.
				AbstractPinFallbackManager fallbackManager = AbstractPinFallbackManager.getInstance();
				// Key 3 means the user chose the fallback; the fallback dialog reuses the same
				// result codes, 1 for failure and 2 for cancel.
				resultPin = fallbackManager.generateFallbackCode(biometricFallbackText, cancelFingerprint, ok);
				//Store PIN.
				if (resultPin.getKey() == 1) {
					throwDialogFailure(errorText, resultPin);
				} else if (resultPin.getKey() == 2) {
					throw new CancelledException();
				}
				// Any other key from the fallback dialog takes its value as the PIN.
				pin = resultPin.getValue();
			} else {
				// Any key other than 1, 2 or 3 counts as biometric success: the PIN is cleared
				// here and then read from storage below.
				pin = null;
			}

			//Get the PIN from another open crypto application.
			if (SessionRules.hasLocalActivatedInstance()) {
				// The label of the first open crypto application wins; if none is open, this
				// application's own label stays.
				List<TransactionData> transactionDataList = AbstractStorageManager.getInstance().getData()
						.getItems();
				String label = fad.getLabel();
				for (TransactionData account : transactionDataList) {
					FadParser tempFad = AbstractStorageManager.createCryptoInfo(account);
					if (tempFad != null && tempFad.isOpen()) {
						label = tempFad.getLabel();
						break;
					}
				}
				// A PIN typed through the fallback dialog is kept; only a successful biometric
				// check reads the stored PIN.
				if (pin == null) {
					pin = DialogManager.getInstance().loadCredential(label);
				}

				//Store alternate PIN.
				DialogManager.getInstance().saveCredential(pin, fad.getLabel());
				SessionManager.getInstance().getRegistrationData().setBiometricUsed(true);
				SessionManager.getInstance().getRegistrationData().setBiometricAsked(true);
				// Both synchronized flags must be set before save() so that they are persisted
				// together with the PIN.
				AbstractStorageManager.getInstance().save();
			} else {
				if (pin == null) {
					pin = DialogManager.getInstance().loadCredential(fad.getLabel());
				}
			}
			// With biometrics the PIN is never typed twice, so the confirmation is set equal to
			// the PIN and passes the match check.
			pinConfirm = pin;
		}

		InstanceActivationController activationController =
				(InstanceActivationController) SessionManager.getInstance().getController();
		// ready stays false while validation and the OTP computation run; it is set back to true
		// only on the paths below.
		activationController.ready = false;
		try {
			validatePassword(fad, pin, pinConfirm, activation.getExtraActivationData());
			//Validate password across other applications (PIN check).
			if (SessionRules.hasDistinctItems()) {
				DigipassAuthManager.checkPasswordAcrossApps(pin, form, false);
			}
		} catch (ControllerException e) {
			// A failed validation puts ready back before rethrowing, so the controller accepts a
			// new attempt.
			activationController.ready = true;
			throw e;
		}

		//Compute OTP.
		OperationResult digipassResult = SdkBridge.computeFromText(
				SessionManager.getInstance().getRegistrationData().getStaticVector(),
				SessionManager.getInstance().getRegistrationData().getDynamicVector(),
				activationInfo,
				pin,
				AbstractKeyManager.getInstance().getUserKey());

		//End case of error.
		if (digipassResult.getReturnCode() == -4027 ||
				digipassResult.getReturnCode() == -4026 ||
				digipassResult.getReturnCode() == -4025 ||
				digipassResult.getReturnCode() == -4028) {
			// These four return codes set ready back before handleResult runs; other codes leave
			// ready false.
			activationController.ready = true;
		}

		//Signing validation.
		DigipassAuthManager.handleResult(form, digipassResult, true, 0, (byte) 1);

		//Save user ID. Only if not empty.
		if (!CryptoUtil.isNullOrEmpty(userIdentifier)) {
			// An empty or null identifier keeps any user identifier that is already stored.
			SessionManager.getInstance().getRegistrationData().setUserId(userIdentifier);
		}

		//Save the new cryptogram.
		saveActivation(digipassResult.getCryptogram(), pin);
	}

	/**
	 * Computes the OTP depending on activation settings.
	 *
	 * @param activation   current activation page
	 * @param activationInfo activation info
	 * @return challenge used for OTP computation
	 * @throws ControllerException on a known error
	 */
	public static String sign(LicenseActivation activation, ActivationInfo activationInfo)
			throws ControllerException {
		//Compute OTP for challenge-response.
		byte userNumber = SessionManager.getInstance().getCryptoUserIndex();
		// The user index comes from the session, and the stored crypto data is read with a false
		// flag.
		TransactionInfo digipassResult = SdkBridge.createChallenge(
				activationInfo,
				AppContext.getInstance().getActivationFlow().getStaticVector(),
				AbstractKeyManager.getInstance().getUserKey(),
				userNumber,
				AbstractStorageManager.getInstance().getData().getTimestamp(false));
		// handleResult runs before saveActivation, so the cryptogram is saved only if handleResult
		// returns without throwing.
		DigipassAuthManager.handleResult(activation, digipassResult, true, 0, (byte) 0);
		//Save the new cryptogram.
		saveActivation(digipassResult.getCryptogramData(), null);
		//Return the challenge.
		return digipassResult.getChallenge();
	}

	/**
	 * Fills template parameters depending on activation settings.
	 *
	 * @param activation current activation page
	 * @param otp        one-time password
	 * @param challenge  optional challenge
	 * @return the complete request
	 */
	public static HttpRequest createActivationRequest(BaseActivation activation, String otp, String challenge) {
		// The template is copied before the placeholders are replaced, so the shared
		// post-activation template stays unchanged.
		PostActivation postLogin = activation.getPostActivation();
		//Recuperer la requête result.
		HttpRequest httpRequest = postLogin.getOnlinePostActivation().getRequest().copy();
		//Différents paramètres
		StringUtils.replaceInMessage(httpRequest, "%_RegistrationIdentifier_%",
				SessionManager.getInstance().getRegistrationData().getRegistrationId());
		// The serial number placeholder is filled with the label of the active crypto info.
		StringUtils.replaceInMessage(httpRequest, "%_SerialNumber_%",
				AbstractStorageManager.getActiveCryptoInfo().getLabel());

		String userId = SessionManager.getInstance().getRegistrationData().getUserId();
		// With no user identifier, the %_UserIdentifier_% placeholder stays in the request
		// unreplaced.
		if (!CryptoUtil.isNullOrEmpty(userId)) {
			StringUtils.replaceInMessage(httpRequest, "%_UserIdentifier_%", userId);
		}

		if (StringUtils.messageContains(httpRequest, "%_OTP_%")) {
			StringUtils.replaceInMessage(httpRequest, "%_OTP_%", otp);
		}
		if (StringUtils.messageContains(httpRequest, "%_CryptoAppIndex_%")) {
			StringUtils.replaceInMessage(httpRequest, "%_CryptoAppIndex_%",
					Integer.toString(postLogin.getCryptoAppIndex()));
		}
		// An empty or null challenge removes the placeholder by replacing it with an empty string.
		if (CryptoUtil.isNullOrEmpty(challenge)) {
			StringUtils.replaceInMessage(httpRequest, "%_Challenge_%", "");
		} else {
			StringUtils.replaceInMessage(httpRequest, "%_Challenge_%", challenge);
		}
		// The sequence number placeholder takes the active crypto info's sequence number,
		// written as a decimal string.
		int sequenceNumber = AbstractStorageManager.getActiveCryptoInfo().getSequenceNumber();
		StringUtils.replaceInMessage(httpRequest, "%_SequenceNumber_%", Integer.toString(sequenceNumber));

		return httpRequest;
	}

	/**
	 * Always throws: the dialog's own message when present, otherwise the generic error text.
	 */
	private static void throwDialogFailure(String errorText, Map.Entry<Integer, String> resultPin)
			throws ControllerException {
		if (CryptoUtil.isNullOrEmpty(resultPin.getValue())) {
			throw new ControllerException(errorText);
		} else {
			throw new ControllerException(resultPin.getValue());
		}
	}
}
