/*
 * Static builders for dialogs: Failure objects for plain messages and errors, and Report popups
 * built from configured forms. Each Report gets a fixed id string and a message taken from a form
 * label. Items pair a caption with an integer code: every confirm-style popup gives the positive
 * choice 17 and the negative one 0, while the TDS choice popup uses 5, 6 and 7. Captions are
 * looked up by key in forms read from AppContext, so the configuration and activation settings
 * must be loaded before any Report builder runs.
 */
package com.cyvevex.dp4mobile.common.models.view;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.models.action.ApplicationList;
import com.cyvevex.dp4mobile.common.models.action.SecureTransaction;
import com.cyvevex.dp4mobile.common.models.action.TransactionDataSigning;
import com.cyvevex.dp4mobile.common.models.activation.LicenseActivation;
import com.cyvevex.dp4mobile.common.models.config.eula.EulaPage;
import com.cyvevex.dp4mobile.common.models.config.form.Form;
import com.cyvevex.dp4mobile.common.models.dto.Failure;
import com.cyvevex.dp4mobile.common.models.dto.Report;
import com.cyvevex.dp4mobile.common.utils.StringUtils;

public final class PopupFactory {

	/**
	 * The Failure is marked handled before it is returned.
	 */
	public static Failure createConfirmDialog(String text, String details) {
		Failure message = new Failure(text, details);
		message.setHandled(true);
		return message;
	}

	/**
	 * The fatal flag is set from the argument; createErrorDialog passes false.
	 */
	public static Failure createErrorDialogWithOption(ControllerException exception, boolean isFatal) {
		Failure message = new Failure(exception);
		message.setFatal(isFatal);
		return message;
	}

	public static Failure createErrorDialog(ControllerException exception) {
		return createErrorDialogWithOption(exception, false);
	}

	/**
	 * The details part is passed as an empty string.
	 */
	public static Failure createMessageDialog(String message) {
		return new Failure(message, "");
	}

	/**
	 * isShortcut true picks the fingerprint screen and false picks the face screen. The message
	 * comes from that form's "ActivationMessage" label.
	 */
	public static Report createBiometricActivationPopup(boolean isShortcut) {
		Form form = (isShortcut) ?
				AppContext.getActivationSettings().getSettings().getBiometricFingerprintScreen()
				: AppContext.getActivationSettings().getSettings().getBiometricFaceScreen();
		String message = form.getLabel("ActivationMessage").getText();
		Report popup = new Report("popup_biometricSensorActivation", message);
		popup.addItem(form.getButton("Yes").getText(), 17);
		popup.addItem(form.getButton("No").getText(), 0);

		return popup;
	}

	/**
	 * Screen choice follows the same rule as the activation popup; only the message key and the
	 * popup id differ.
	 */
	public static Report createBiometricDeactivationPopup(boolean isShortcut) {
		Form form = (isShortcut) ?
				AppContext.getActivationSettings().getSettings().getBiometricFingerprintScreen()
				: AppContext.getActivationSettings().getSettings().getBiometricFaceScreen();
		String message = form.getLabel("DeactivationMessage").getText();
		Report popup = new Report("popup_biometricSensorDeactivation", message);
		popup.addItem(form.getButton("Yes").getText(), 17);
		popup.addItem(form.getButton("No").getText(), 0);

		return popup;
	}

	/**
	 * The text comes from the configuration's enable screen; OK carries 17 and Cancel carries 0.
	 */
	public static Report createDpplusEnablePopup() {
		Form template = AppContext.getConfiguration().getEnableScreen();
		String message = template.getLabel("EnableMessage").getText();
		Report popup = new Report(
				"popup_dpplusEnable",
				message);
		popup.addItem(template.getButton("OK").getText(), 17);
		popup.addItem(template.getButton("Cancel").getText(), 0);
		return popup;
	}

	public static Report createDeactivationPopup(SecureTransaction activation) {
		// Replaces "%_InstanceName_%" with the current activation's name, so "Delete
		// %_InstanceName_%?" with the name "Work" becomes "Delete Work?". A current activation
		// must exist.
		String message = StringUtils.replaceAll(
				activation.getLabel("DeleteInstanceConfirmationMessage").getText(),
				"%_InstanceName_%", AppController.getInstance().getCurrentActivation().getName());
		Report popup = new Report(
				"popup_deactivation",
				message);
		popup.addItem(activation.getButton("Yes").getText(), 17);
		popup.addItem(activation.getButton("No").getText(), 0);

		return popup;
	}

	public static Report createTdsChoicePopup() {
		ApplicationList apps = AppContext.getActivationSettings().getApplicationList();
		// Takes the application at the transaction-data-signing index and casts it to
		// TransactionDataSigning; an entry of another type there throws ClassCastException.
		Form template = (TransactionDataSigning) apps.getApplications().get(apps.getTransactionDataSigningIndex());
		Report popup = new Report(
				"popup_tdsChoice",
				template.getLabel("TDSChoiceMessage").getText());
		// All three choices take their captions from labels, not buttons, in the order later 5,
		// always 6, never 7.
		popup.addItem(
				template.getLabel("TDSChoiceLater").getText(),
				5);
		popup.addItem(
				template.getLabel("TDSChoiceAlways").getText(),
				6);
		popup.addItem(template.getLabel("TDSChoiceNever").getText(),
				7);

		return popup;
	}

	/**
	 * The licence agreement: the text of the file that the profile names, with Accept (17) and
	 * Decline (0).
	 */
	public static Report createEulaPopup() throws ControllerException {
		EulaPage eula = AppContext.getActivationSettings().getScreenConfig();
		// The popup body is the named file's contents rather than a label; ControllerException
		// from this method reaches the caller.
		Report popup = new Report("popup_eula", AppContext.getInstance().readFile(eula.getFileName()));
		popup.addItem(eula.getButton("Accept").getText(), 17);
		popup.addItem(eula.getButton("Decline").getText(), 0);

		return popup;
	}

	public static Report createUpdatePopup() {
		Form form = AppContext.getConfiguration().getUpdateScreen();
		String message = form.getLabel("UpdateAvailable").getText();
		Report popup = new Report("popup_update", message);
		popup.addItem(form.getButton("Yes").getText(), 17);
		popup.addItem(form.getButton("No").getText(), 0);

		return popup;
	}

	/**
	 * The message comes from the given activation's form with no placeholder substitution, unlike
	 * the deactivation and delete popups.
	 */
	public static Report createReplaceInstancePopup(LicenseActivation activation) {
		Report popup = new Report(
				"popup_replaceInstance",
				activation.getLabel("ReplaceInstanceConfirmationMessage").getText());
		popup.addItem(activation.getButton("Yes").getText(), 17);
		popup.addItem(activation.getButton("No").getText(), 0);

		return popup;
	}

	public static Report createDeleteInstancePopup() {
		Form template = AppContext.getActivationSettings().getSettings().getDeleteScreen();
		// The same placeholder substitution as the deactivation popup, applied to the delete
		// screen's "ConfirmationMessage" label.
		String message = StringUtils.replaceAll(
				template.getLabel("ConfirmationMessage").getText(),
				"%_InstanceName_%", AppController.getInstance().getCurrentActivation().getName());
		Report popup = new Report(
				"popup_deleteInstance",
				message);
		popup.addItem(template.getButton("OK").getText(), 17);
		popup.addItem(template.getButton("Cancel").getText(), 0);

		return popup;
	}
}
