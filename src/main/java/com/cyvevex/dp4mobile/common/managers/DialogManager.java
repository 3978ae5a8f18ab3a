package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;

import java.util.Map;

/**
 * The biometric prompt and the biometric-protected store of credentials, one per crypto
 * application label; a platform subclass installs the single instance.
 */
public abstract class DialogManager
{
	/**
	 * Static and shared by every flow, so all of them use the same prompt and credential store.
	 * BiometricSettingFlow keys credentials by the active crypto label.
	 */
	protected static DialogManager instance;

	/**
	 * Throws until a subclass assigns the static instance.
	 */
	public static DialogManager getInstance()
	{
		// Fails at once with IllegalStateException when no subclass has installed itself, so a
		// caller never gets a null manager to dereference later.
		if (instance == null)
		{
			throw new IllegalStateException("DialogManager not initialized");
		}

		return instance;
	}

	/**
	 * Shows the biometric prompt and waits for the user: the key of the result is 0 on success,
	 * 1 on failure (with an optional detail), 2 on cancel and 3 when the fallback is chosen.
	 *
	 * @param title the prompt's title
	 * @param mode the biometric mode: 0 the first, 1 the second
	 * @param cancelText the text of the cancel button
	 * @param errorText the text shown when recognition fails
	 * @param fallbackText the text of the fallback button
	 * @param fallbackEnabled whether the fallback button is offered
	 */
	public abstract Map.Entry<Integer, String> showBiometricPrompt(String title, int mode, String cancelText,
			String errorText, String fallbackText, boolean fallbackEnabled);

	/**
	 * Deletes the credential stored for this label.
	 */
	public abstract void deleteCredential(String label) throws ControllerException;

	/**
	 * Whether the device has a biometric sensor.
	 */
	public abstract boolean isEnabled();

	/**
	 * Whether the biometric sensor can be used now.
	 */
	public abstract boolean isSensorAvailable();

	/**
	 * Whether the second biometric mode can be used.
	 */
	public abstract boolean isSecondModeAvailable();

	/**
	 * Whether the first biometric mode can be used.
	 */
	public abstract boolean isFirstModeAvailable();

	/**
	 * Returns the credential stored for this label, or null.
	 */
	public abstract String loadCredential(String label);

	/**
	 * Stores a credential under this label.
	 */
	public abstract void saveCredential(String secret, String label);
}
