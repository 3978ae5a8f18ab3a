package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractPinFallbackManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.managers.DialogManager;
import com.cyvevex.dp4mobile.common.managers.DigipassAuthManager;
import com.cyvevex.dp4mobile.common.managers.SecretStore;
import com.cyvevex.dp4mobile.common.models.config.form.Form;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionData;
import com.cyvevex.dp4mobile.common.models.view.PopupFactory;
import session.DeviceSession;

import java.util.Map;

/**
 * The ActivateBiometricSensor setting of the current account: its biometric protection turned off (the stored
 * password deleted) or on (the password, held or asked, checked and stored behind a recognised finger), with the
 * texts of the profile's fingerprint screen; the main screen shows afterwards.
 */
public class BiometricSettingFlow extends FlowBase
{
	public BiometricSettingFlow(DeviceSession session)
	{
		super(session);
	}

	/**
	 * Asks whether to turn the protection off when the account has it, else on.
	 */
	@Override
	protected void onStart()
	{
		session.setConfig(AppController.getInstance().getCurrentActivation().isBiometricUsed()
				? PopupFactory.createBiometricDeactivationPopup(true) : PopupFactory.createBiometricActivationPopup(true));
	}

	/**
	 * Yes (17) turns the protection over (off, the password is asked again); any other answer leaves it.
	 */
	@Override
	public void onFingerprintResult(int result)
	{
		TransactionData account = AppController.getInstance().getCurrentActivation();
		String label = AbstractStorageManager.getActiveCryptoInfo().getLabel();
		try
		{
			// The credential is deleted before the flag is cleared. If deletion throws, the
			// account stays marked, nothing is saved and the error dialog shows.
			if (result == 17 && account.isBiometricUsed())
			{
				DialogManager.getInstance().deleteCredential(label);
				account.setBiometricUsed(false);
				// Forgetting the held password makes the next turn-on ask for it again.
				SecretStore.clearSecret();
			}
			else if (result == 17)
			{
				// A held password is used without a new check; only a typed one goes through
				// verifyPassword.
				String password = SecretStore.hasSecret() ? SecretStore.getSecret() : askPassword();
				// The finger is asked for only once a password exists. Cancelling either step
				// leaves the protection off.
				if (password != null && prompt())
				{
					DialogManager.getInstance().saveCredential(password, label);
					account.setBiometricUsed(true);
				}
			}
			// The save and close run on every path that does not throw, including a cancel or a
			// non-17 answer.
			AbstractStorageManager.getInstance().save();
			AppController.getInstance().closeFlow();
		}
		catch (ControllerException e)
		{
			session.setCallback(PopupFactory.createErrorDialog(e));
		}
	}

	/**
	 * The password typed in the password dialog, once checked; null when cancelled.
	 */
	private String askPassword() throws ControllerException
	{
		Form form = screen();
		Map.Entry<Integer, String> typed = AbstractPinFallbackManager.getInstance().generateFallbackCode(
				form.getField("Password").getText(), form.getButton("Cancel").getText(), form.getButton("OK").getText());
		// Key 0 is OK; any other key counts as a cancel.
		if (typed.getKey() != 0)
			return null;
		// The password is returned only if this check completes; a ControllerException from it
		// ends up in the error dialog of onFingerprintResult.
		DigipassAuthManager.verifyPassword(typed.getValue(), AppContext.getConfiguration());
		return typed.getValue();
	}

	/**
	 * Shows the biometric prompt: true when recognised, false when cancelled; a failure throws with the screen's text.
	 */
	private boolean prompt() throws ControllerException
	{
		Form form = screen();
		String error = form.getError("BiometricFingerprintRecognitionAuthenticationFailed").getText();
		// Mode 0 with the fallback button turned off, so its text is left empty.
		Map.Entry<Integer, String> result = DialogManager.getInstance().showBiometricPrompt(
				form.getLabel("BiometricFingerprintRecognitionDescriptionMessage").getText(), 0,
				form.getButton("Cancel").getText(), error, "", false);
		// Key 1 throws with the platform's detail, or the screen's text when there is none. Key 2
		// returns false; any other key counts as recognised.
		if (result.getKey() == 1)
			throw new ControllerException("BiometricFingerprintRecognitionAuthenticationFailed",
					result.getValue() != null ? result.getValue() : error);
		return result.getKey() != 2;
	}

	/**
	 * The profile's fingerprint screen (the only biometric mode that the device offers).
	 */
	private static Form screen()
	{
		return AppContext.getActivationSettings().getSettings().getBiometricFingerprintScreen();
	}
}
