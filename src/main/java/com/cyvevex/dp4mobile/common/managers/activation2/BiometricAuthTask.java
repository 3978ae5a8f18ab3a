/*
 * Produces an OTP for the active token and stores it in the session envelope, first asking for a
 * biometric check when session rules require one and no secret is held in SecretStore. proceedNext
 * sets an empty envelope when extra verification is needed or the first item is valid. Otherwise
 * it may show the biometric prompt, may fall back to a PIN-generated code, and passes the
 * resulting secret (null when no prompt was shown) to DigipassAuthManager.generateOtp. A biometric
 * failure is shown as an error dialog, and a cancel closes the handler without one. onOtherAction
 * routes later actions by the session's count value.
 */
package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.CancelledException;
import com.cyvevex.dp4mobile.common.managers.AbstractPinFallbackManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.managers.DialogManager;
import com.cyvevex.dp4mobile.common.managers.DigipassAuthManager;
import com.cyvevex.dp4mobile.common.managers.SecretStore;
import com.cyvevex.dp4mobile.common.models.config.form.Form;
import com.cyvevex.dp4mobile.common.models.view.MessageFactory;
import com.cyvevex.dp4mobile.common.models.view.PopupFactory;
import com.cyvevex.dp4mobile.common.models.view.SessionRules;
import com.cyvevex.dp4mobile.common.utils.FadParser;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import session.DeviceSession;

import java.util.Map;

/**
 * Handler that asks for biometric confirmation and then generates the OTP.
 */
public class BiometricAuthTask extends SelectionHandler {

	/**
	 * Passes the session to the superclass, which holds it; this handler adds no fields of its
	 * own.
	 */
	public BiometricAuthTask(DeviceSession session) {
		super(session);
	}

	/**
	 * The biometric prompt waits for the user, which the UI thread (the start's) can't do: a start
	 * that shows it waits for the application to be ready, on its own thread.
	 */
	@Override
	public void onNext()
	{
		// Uses the same test as the prompt branch in proceedNext: only when biometrics are in use
		// and no secret is stored does the flow go through requestAuthentication.
		if (SessionRules.isBiometricUsed() && !SecretStore.hasSecret())
			requestAuthentication();
		else
			onStart();
	}
	
	/**
	 * Leaves the session envelope in one of three states: empty, holding an OTP, or empty again
	 * after a failure or cancel. Only ControllerExceptions that are not biometric failures leave
	 * this method.
	 */
	@Override
	protected void proceedNext() throws ControllerException {
		try {
			
			// Either flag skips OTP generation entirely.
			if (SessionRules.needsExtraVerification() || SessionRules.isFirstItemValid())
			{
				session.setEnvelope(MessageFactory.createEmptyEnvelope());
			}
			else
			{
				// The label of the active token's crypto info keys the stored credential, which is
				// used both for the fallback check and as the secret on biometric success.
				FadParser cryptoInfo = AbstractStorageManager.getActiveCryptoInfo();
				// Stays null when no prompt is needed, so generateOtp is then called without a
				// secret.
				String secret = null;
				
				// Ask for biometric confirmation unless a secret is already present.
				if(SessionRules.isBiometricUsed() && !SecretStore.hasSecret()) {
					Form form = AppContext.getActivationSettings().getSettings().getTokenDerivationScreen();
					String titleText = null;
					String fallbackTitle = null;
					String errorText = null;
					// Mode 0 is fingerprint, any other value is face recognition
					if(SessionRules.getBiometricMode() == 0)
					{
						titleText = form.getLabel("BiometricFingerprintRecognitionDescriptionMessage").getText();
						fallbackTitle = form.getLabel("BiometricFingerprintRecognitionFallbackDescriptionMessage").getText();
						errorText = form.getError("BiometricFingerprintRecognitionAuthenticationFailed").getText();
					}
					else
					{
						titleText = form.getLabel("BiometricFaceRecognitionDescriptionMessage").getText();
						fallbackTitle = form.getLabel("BiometricFaceRecognitionFallbackDescriptionMessage").getText();
						errorText = form.getError("BiometricFaceRecognitionAuthenticationFailed").getText();
					}
					String fallbackText = form.getButton("Fallback").getText();
					// Fallback is offered only when settings allow password fallback and a
					// non-empty credential is stored for this label; for example, a stored empty
					// string gives false.
					boolean hasInput = AppContext.getInstance().getSettings().isAllowPasswordFallback() && (null != DialogManager.getInstance().loadCredential(cryptoInfo.getLabel()) && ! DialogManager.getInstance().loadCredential(cryptoInfo.getLabel()).isEmpty());

					// The key is a result code that picks the branch below, and the value may
					// carry a message.
					Map.Entry<Integer, String> result = DialogManager.getInstance().showBiometricPrompt(titleText, SessionRules.getBiometricMode(), form.getButton("Cancel").getText(), errorText, fallbackText, hasInput);
				
					// 1 = failed, 2 = cancelled, 3 = fallback chosen
					if(result.getKey() == 1)
					{
						// Always throws, so a failed prompt never reaches OTP generation.
						throwAuthFailure(errorText, result);
					}
					else if(result.getKey() == 2)
					{
						// CancelledException is caught below and only closes the handler, so a cancel
						// shows no error.
						throw new CancelledException();
					}
					else if (result.getKey() == 3)
					{
						// The fallback dialog uses the same codes, 1 for failure and 2 for cancel;
						// on success its value becomes the secret.
						Map.Entry<Integer, String> fallbackResult = AbstractPinFallbackManager.getInstance().generateFallbackCode(fallbackTitle, form.getButton("Cancel").getText(), form.getButton("OK").getText());
						if(fallbackResult.getKey() == 1)
						{
							throwAuthFailure(errorText, fallbackResult);
						}
						else if(fallbackResult.getKey() == 2)
						{
							throw new CancelledException();
						}
						secret = fallbackResult.getValue();
					}
					else
					{
						// On biometric success, the secret is the credential stored under the
						// token label.
						secret = DialogManager.getInstance().loadCredential(cryptoInfo.getLabel());
					}
				}

				String otp = DigipassAuthManager.generateOtp(secret, null);
				session.setEnvelope(MessageFactory.createOtpEnvelope(otp));
			}
		} catch (ControllerException e) {
			// The password screen, as a start without biometrics shows, behind the error
			session.setEnvelope(MessageFactory.createEmptyEnvelope());
			// Any ControllerException other than a biometric authentication failure is rethrown.
			if (!"BiometricFingerprintRecognitionAuthenticationFailed".equals(e.getCode())
					&& !"BiometricFaceRecognitionAuthenticationFailed".equals(e.getCode())) {
				throw e;
			}
			// Only biometric failures reach this point; the error is shown as a dialog and the
			// handler closes.
			session.setCallback(PopupFactory.createErrorDialog(e));
			close();
		} catch (CancelledException e) {
			// A cancel closes the handler, then leaves an empty envelope so that no OTP is shown.
			close();
			session.setEnvelope(MessageFactory.createEmptyEnvelope());
		}
	}
	
	/**
	 * Closes the handler and returns to the main screen.
	 */
	@Override
	protected void openDefault() {
		close();
		AppController.getInstance().showMainScreen();
	}

	/**
	 * Called from onOtherAction when the session count is 24; it has the same effect as
	 * openDefault.
	 */
	private void handleSuccess() {
			close();
			AppController.getInstance().showMainScreen();
	}
	
	/**
	 * Action 0 returns to the main screen; any other action generates an OTP from session labels 2
	 * and 11 and stores it in the envelope.
	 */
	private void handleFallbackChoice(int choice) throws ControllerException {
		
		if (choice == 0) {
				close();
				AppController.getInstance().showMainScreen();
			} else {
				String otp = DigipassAuthManager.generateOtp(session.getLabel(2), session.getLabel(11));
				session.setEnvelope(MessageFactory.createOtpEnvelope(otp));
			}
	}
	
	/**
	 * Prefers the message carried by the result and uses the caller's text when that message is
	 * null or empty. Both cases use the fingerprint failure code, which the catch in proceedNext
	 * matches in order to show a dialog.
	 */
	private void throwAuthFailure(String message, Map.Entry<Integer, String> result) throws ControllerException {
		if(CryptoUtil.isNullOrEmpty(result.getValue())) {// no message in the result, use the given one
			throw new ControllerException("BiometricFingerprintRecognitionAuthenticationFailed", message);
		} else {
			throw new ControllerException("BiometricFingerprintRecognitionAuthenticationFailed", result.getValue());
		}
	}

	/**
	 * This handler ignores progress updates.
	 */
	@Override
	public void onProgress(int updateProgress) {

	}

	/**
	 * Routes an action by the session count: 19 goes to handleFallbackChoice, 24 to handleSuccess,
	 * and any other count does nothing.
	 */
	@Override
	public void onOtherAction(int actionID) {
		try {
			switch (session.getCount()) {
			case 19:
				handleFallbackChoice(actionID);
				break;
			case 24:
				handleSuccess();
				break;
			}
		} catch (ControllerException e) {
			// An OTP generation failure from handleFallbackChoice is shown as an error dialog
			// rather than propagated.
			session.setCallback(PopupFactory.createErrorDialog(e));
		}
	}
}
