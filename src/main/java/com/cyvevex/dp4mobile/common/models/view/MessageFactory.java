package com.cyvevex.dp4mobile.common.models.view;

import app.messaging.MessageFlags;
import app.sdk.result.SignedOutput;
import sdk.text.format.spec.FormatSpec;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.models.action.ActionModel;
import com.cyvevex.dp4mobile.common.models.action.ApplicationList;
import com.cyvevex.dp4mobile.common.models.action.SecureTransaction;
import com.cyvevex.dp4mobile.common.models.action.TransactionDataSigning;
import com.cyvevex.dp4mobile.common.models.activation.ActivationFlow;
import com.cyvevex.dp4mobile.common.models.activation.BaseActivation;
import com.cyvevex.dp4mobile.common.models.activation.ExtraActivationData;
import com.cyvevex.dp4mobile.common.models.activation.InstanceActivation;
import com.cyvevex.dp4mobile.common.models.activation.LicenseActivation;
import com.cyvevex.dp4mobile.common.models.activation.PostActivation;
import com.cyvevex.dp4mobile.common.models.activation.StandardActivation;
import com.cyvevex.dp4mobile.common.models.activation.StandardActivationEntry;
import com.cyvevex.dp4mobile.common.models.config.activation.NotificationStyle;
import com.cyvevex.dp4mobile.common.models.config.form.Button;
import com.cyvevex.dp4mobile.common.models.config.form.Dynamic;
import com.cyvevex.dp4mobile.common.models.config.form.Field;
import com.cyvevex.dp4mobile.common.models.config.form.Form;
import com.cyvevex.dp4mobile.common.models.config.form.Label;
import com.cyvevex.dp4mobile.common.models.config.form.TextBase;
import com.cyvevex.dp4mobile.common.models.config.help.HelpDialog;
import com.cyvevex.dp4mobile.common.models.config.settings.ChangePasswordScreen;
import com.cyvevex.dp4mobile.common.models.config.settings.InstanceInfoScreen;
import com.cyvevex.dp4mobile.common.models.config.settings.TokenDerivationScreen;
import com.cyvevex.dp4mobile.common.models.dto.Challenge;
import com.cyvevex.dp4mobile.common.models.dto.ExtendedMessage;
import com.cyvevex.dp4mobile.common.models.dto.Message;
import com.cyvevex.dp4mobile.common.models.dto.SessionState;
import com.cyvevex.dp4mobile.common.models.dto.Slot;
import com.cyvevex.dp4mobile.common.models.dto.TokenRequest;
import com.cyvevex.dp4mobile.common.models.richtext.RichText;
import com.cyvevex.dp4mobile.common.models.richtext.TextRun;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionData;
import com.cyvevex.dp4mobile.common.utils.StringUtils;

import java.util.Hashtable;
import java.util.List;

/**
 * Static builders of the screens the flows and tasks hand to DeviceSession.setEnvelope. Each screen is an
 * ElementDescriptor whose kind is the screen id that the flow reads back through DeviceSession.getCount(), whose
 * title and texts come from the form it is given, and whose content items are, in order:
 * <ul>
 * <li>Message: a text (name = the form key, and its label), with an optional value shown next to it;</li>
 * <li>SessionState: an entry whose id is the one the flow reads back through DeviceSession.getLabel(int)
 * (2 local password, 3 activation code, 4 user identifier, 5 activation password, 6 authorization code,
 * 7 registration identifier, 8 reactivation password, 9 serial number, 11 challenge, 12 scanned image,
 * 14 password confirmation or identifier, 15 scanned image type); field is the form field (text and hint), limit
 * the maximum length (0 for none), secret marks a masked entry, editable an entry the user can edit, scanned an
 * entry filled by the camera scanner, and value the value it starts with;</li>
 * <li>TokenRequest: a generated code (key = its form key, its caption, copied text = the text shown when it is
 * copied, code = the code in the form's dynamic style);</li>
 * <li>Challenge: a menu entry (the form's menu item, and the option id);</li>
 * <li>ExtendedMessage: a list entry that can be chosen (by its option id).</li>
 * </ul>
 * Buttons are Slots whose option id is passed to the flow's onAction: 0 goes back or refuses, 17 confirms
 * (the same codes as PopupFactory's yes/no popups); the secure-channel detail screen uses 30 (accept) and 31 (deny),
 * its result screen 29 (exit the app). Menu entries use the ids the flows decode: 1000+i an activation, 2000+i an
 * online help, 3000+i a help dialog, 300+i a stored account, 100+i a transaction of a list, 4000+i an application
 * and 5000+i a setting of the main screen. Keys the profile does not define are left out.
 */
public final class MessageFactory
{
	/** Option id that goes back or refuses. */
	private static final int BACK = 0;

	/** Option id that confirms. */
	private static final int OK = 17;

	private MessageFactory()
	{
	}

	// ******************************** Activation (standard) ********************************

	/**
	 * Manual activation (screen 9): serial number, activation code, reactivation password, user identifier when the
	 * flow asks for one, and the new local password with its confirmation.
	 */
	public static ElementDescriptor createDefaultMessage(StandardActivationEntry profile)
	{
		StandardActivation form = profile.getActivationData();
		ExtraActivationData extra = profile.getExtraActivationData();
		ElementDescriptor screen = screen(9, form);
		// Entry 9 is limited to 10 characters. The activation code and the reactivation password
		// have no limit (0).
		addInput(screen, 9, form, "SerialNumber", null, false, 10);
		addInput(screen, 3, form, "ActivationCode", null, false, 0);
		addInput(screen, 8, form, "EventReactivationCounter", null, false, 0);
		if (AppContext.getInstance().getActivationFlow().isUseUserIdentifier())
		{
			// The user identifier's field comes from the extra data's form, not from the
			// activation's.
			addInput(screen, 4, extra, "UserIdentifier", null, false, 40);
		}
		// Length 0: no limit on the new password here.
		addNewPassword(screen, extra, 0);
		addButtons(screen, form);
		return screen;
	}

	/**
	 * Entry of the values a scan gave (screen 15), each starting with the value given: serial number, activation
	 * code, activation password when the activation asks for one, user identifier unless the scan gave it,
	 * reactivation password, challenge when one was given, and the new local password with its confirmation.
	 */
	public static ElementDescriptor createFullMessage(StandardActivationEntry profile, String serialNumber,
			String activationCode, String activationPassword, String userId, String erc, String challenge,
			boolean scannedUserId)
	{
		StandardActivation form = profile.getActivationData();
		ExtraActivationData extra = profile.getExtraActivationData();
		ElementDescriptor screen = screen(15, form);
		// Each entry starts with the value given from the scan.
		addInput(screen, 9, form, "SerialNumber", serialNumber, false, 10);
		addInput(screen, 3, form, "ActivationCode", activationCode, false, 0);
		if (form.isUseActivationPassword())
		{
			// Masked, and asked only when the activation uses a password, even if the scan gave
			// one.
			addInput(screen, 5, form, "ActivationPassword", activationPassword, true, 40);
		}
		// Not asked again when the scan already gave the user identifier.
		if (!scannedUserId && AppContext.getInstance().getActivationFlow().isUseUserIdentifier())
		{
			addInput(screen, 4, extra, "UserIdentifier", userId, false, 40);
		}
		addInput(screen, 8, form, "EventReactivationCounter", erc, false, 0);
		if (challenge != null)
		{
			// The challenge field comes from PostActivation and is added only when a challenge was
			// given.
			addInput(screen, 11, profile.getPostActivation(), "Challenge", challenge, false, 0);
		}
		addNewPassword(screen, extra, 0);
		addButtons(screen, form);
		return screen;
	}

	/**
	 * The new local password and its confirmation (screen 30), once the other values are known.
	 */
	public static ElementDescriptor createUserMessage(StandardActivationEntry profile)
	{
		ExtraActivationData extra = profile.getExtraActivationData();
		ElementDescriptor screen = screen(30, profile.getActivationData());
		addNewPassword(screen, extra, 0);
		// Buttons come from the extra data's form, while the title comes from the activation's.
		addButtons(screen, extra);
		return screen;
	}

	/**
	 * The values collected for the activation shown back (screen 28), with the new local password and its
	 * confirmation to enter.
	 */
	public static ElementDescriptor createSerialMessage(StandardActivationEntry profile, String serialNumber,
			String activationCode, String erc, String userId, String challenge)
	{
		StandardActivation form = profile.getActivationData();
		ExtraActivationData extra = profile.getExtraActivationData();
		ElementDescriptor screen = screen(28, form);
		// A null or empty value leaves its row out, so a value that was never collected does not
		// appear.
		addValue(screen, form, "SerialNumber", serialNumber);
		addValue(screen, form, "ActivationCode", activationCode);
		addValue(screen, form, "EventReactivationCounter", erc);
		addValue(screen, extra, "UserIdentifier", userId);
		addValue(screen, profile.getPostActivation(), "Challenge", challenge);
		addNewPassword(screen, extra, 0);
		addButtons(screen, form);
		return screen;
	}

	/**
	 * The new local password and its confirmation (screen 28), the other values being kept from the previous screen.
	 */
	public static ElementDescriptor createExtraMessage(ExtraActivationData extra)
	{
		// Same screen id (28) as createSerialMessage, but with only the password entries.
		ElementDescriptor screen = screen(28, extra);
		addNewPassword(screen, extra, 0);
		addButtons(screen, extra);
		return screen;
	}

	/**
	 * Entry of the server activation values (screen 10): the missing ones to type, the given ones shown as they are.
	 */
	public static ElementDescriptor createActivationMessage(StandardActivation form, boolean registrationIdMissing,
			boolean authorizationCodeMissing, boolean activationPasswordMissing, String registrationId,
			String authorizationCode, String activationPassword)
	{
		ElementDescriptor screen = screen(10, form);
		addRequested(screen, 7, form, "Identifier", registrationIdMissing, registrationId, false);
		addRequested(screen, 6, form, "AuthorizationCode", authorizationCodeMissing, authorizationCode, false);
		// The activation password stays masked even when it is shown read-only.
		addRequested(screen, 5, form, "ActivationPassword", activationPasswordMissing, activationPassword, true);
		addButtons(screen, form);
		return screen;
	}

	/**
	 * Entry of the server activation values the activation asks for (screen 10): registration identifier,
	 * authorization code and activation password.
	 */
	public static ElementDescriptor createDialogMessage(StandardActivation form)
	{
		ElementDescriptor screen = screen(10, form);
		if (form.getOnlineActivationData().isUseRegistrationIdentifier())
		{
			addInput(screen, 7, form, "Identifier", null, false, 40);
		}
		if (form.getOnlineActivationData().isUseAuthorizationCode())
		{
			addInput(screen, 6, form, "AuthorizationCode", null, false, 40);
		}
		if (form.isUseActivationPassword())
		{
			addInput(screen, 5, form, "ActivationPassword", null, true, 40);
		}
		addButtons(screen, form);
		return screen;
	}

	/**
	 * Scan of the image that holds the activation credentials (screen 11).
	 */
	public static ElementDescriptor createStartMessage(StandardActivationEntry profile)
	{
		StandardActivation form = profile.getActivationData();
		ElementDescriptor screen = screen(11, form);
		// Uses the online image format. Screen 16 uses the offline one and also asks for the image
		// type.
		addScan(screen, form, false, form.getOnlineActivationData().getImageFormat());
		addButtons(screen, form);
		return screen;
	}

	/**
	 * Scan of the activation image (screen 16), which gives its content and its type.
	 */
	public static ElementDescriptor createWaitingMessage(StandardActivationEntry profile)
	{
		StandardActivation form = profile.getActivationData();
		ElementDescriptor screen = screen(16, form);
		// withType adds entry 15, the type of the scanned image.
		addScan(screen, form, true, form.getOfflineActivationData().getImageFormat());
		addButtons(screen, form);
		return screen;
	}

	/**
	 * After the server sent the activation data (screen 12): the user identifier, starting with the one known, when it
	 * is asked for, and the new local password with its confirmation (its length from the activation data) when the
	 * token asks for one (ready), unless it is asked on the next screen (splitPasswordInput).
	 */
	public static ElementDescriptor createPromptMessage(StandardActivationEntry profile, String userId, boolean ready,
			int length, boolean askUserId)
	{
		ExtraActivationData extra = profile.getExtraActivationData();
		ElementDescriptor screen = screen(12, profile.getActivationData());
		if (askUserId)
		{
			addInput(screen, 4, extra, "UserIdentifier", userId, false, 40);
		}
		else
		{
			// When not asked, the known identifier is only shown, and nothing is shown when it is
			// empty.
			addValue(screen, extra, "UserIdentifier", userId);
		}
		// With split password input, the password is asked on a later screen, so it is left out
		// here.
		if (ready && !SessionRules.isSplitPasswordInput())
		{
			addNewPassword(screen, extra, length);
		}
		addButtons(screen, extra);
		return screen;
	}

	/**
	 * After the server sent the activation data (screen 12), as the server activation task shows it: the user
	 * identifier is asked for when the server gave none or when consent comes after the first authentication.
	 */
	public static ElementDescriptor createActivationEnvelope(StandardActivationEntry profile, String userId, boolean ready,
			int length, boolean consentAfterFirstAuth)
	{
		// Asked when consent comes after the first authentication, or when the server gave no
		// identifier. For example, userId "" with consent false still asks for it.
		return createPromptMessage(profile, userId, ready, length, consentAfterFirstAuth || CryptoUtil.isNullOrEmpty(userId));
	}

	/**
	 * Last activation step (screen 29): the user identifier shown, the new local password and its confirmation, of the
	 * length the activation data gives.
	 */
	public static ElementDescriptor createServerMessage(ExtraActivationData extra, String userId, boolean ready,
			int length)
	{
		ElementDescriptor screen = screen(29, extra);
		addValue(screen, extra, "UserIdentifier", userId);
		// A token that is not ready still gets both password entries, only without a length limit
		// (0). createPromptMessage leaves them out instead.
		addNewPassword(screen, extra, ready ? length : 0);
		addButtons(screen, extra);
		return screen;
	}

	/**
	 * Last activation step (screen 29), as the server activation task shows it.
	 */
	public static ElementDescriptor createConsentEnvelope(ExtraActivationData extra, String userId, boolean ready,
			int length)
	{
		return createServerMessage(extra, userId, ready, length);
	}

	// ******************************** Activation (common) ********************************

	/**
	 * Choice of the activation (screen 21): each activation by its menu item (1000+i), then the online helps
	 * (2000+i) and the help dialogs (3000+i).
	 */
	public static ElementDescriptor createActivationSelectionMessage()
	{
		ActivationFlow flow = AppContext.getInstance().getActivationFlow();
		ElementDescriptor screen = screen(21, flow);
		// The id ranges keep the three lists apart: the third activation is 1002 and the first
		// help dialog is 3000. This holds while each list has fewer than 1000 entries.
		addMenu(screen, flow.getActivations(), 1000);
		addMenu(screen, flow.getOnlineHelps(), 2000);
		addMenu(screen, flow.getHelpDialogs(), 3000);
		return screen;
	}

	/**
	 * Choice of the activation (screen 21), shown again when several activations remain.
	 */
	public static ElementDescriptor createFinishMessage()
	{
		return createActivationSelectionMessage();
	}

	/**
	 * Choice of the activation (screen 21), from where the multi-device activation starts over.
	 */
	public static ElementDescriptor createStartScreen()
	{
		return createActivationSelectionMessage();
	}

	/**
	 * A help dialog's texts, on the screen id given.
	 */
	public static ElementDescriptor createHelpMessage(HelpDialog help, int kind)
	{
		ElementDescriptor screen = screen(kind, help);
		for (Label text : help.getElements().getElements())
		{
			// One text per element of the dialog, with no key (null name).
			screen.addContentItem(new Message(null, text));
		}
		// Only OK, with no Back. Nothing is added when the help has no OK button.
		addButton(screen, help, "OK", OK);
		return screen;
	}

	/**
	 * Result of an activation that the server does not confirm (screen 23): the response and the server code to pass
	 * on.
	 */
	public static ElementDescriptor createActivationResultMessage(PostActivation post, String response, String hostCode)
	{
		ElementDescriptor screen = screen(23, post);
		// An empty response or host code is left out of the screen.
		addCode(screen, post, "ResultResponse", "ClipboardCopyResponse", response);
		addCode(screen, post, "ResultHostCode", "ClipboardCopyHostCode", hostCode);
		addButton(screen, post, "OK", OK);
		return screen;
	}

	// ******************************** Activation (multi-device) ********************************

	/**
	 * Entry of the license values (screen 32): registration identifier, authorization code and activation password,
	 * each when asked for.
	 */
	public static ElementDescriptor createLicenseInputScreen(LicenseActivation license, boolean registrationId,
			boolean authorizationCode, boolean activationPassword)
	{
		ElementDescriptor screen = screen(32, license);
		if (registrationId)
		{
			addInput(screen, 7, license, "Identifier", null, false, 40);
		}
		if (authorizationCode)
		{
			addInput(screen, 6, license, "AuthorizationCode", null, false, 40);
		}
		if (activationPassword)
		{
			addInput(screen, 5, license, "ActivationPassword", null, true, 40);
		}
		addButtons(screen, license);
		return screen;
	}

	/**
	 * Scan of the image that holds the license credentials (screen 33).
	 */
	public static ElementDescriptor createCredentialScanScreen(LicenseActivation license)
	{
		ElementDescriptor screen = screen(33, license);
		addText(screen, license, "MultiDeviceLicenseActivationScanImageMessage");
		addScan(screen, license, false, license.getAttemptLimit().getAttemptLimit());
		addButtons(screen, license);
		return screen;
	}

	/**
	 * Scan of the license activation image (screen 34).
	 */
	public static ElementDescriptor createLicenseActivationScreen(LicenseActivation license)
	{
		return activationScanScreen(34, license, license.getAttemptLimit().getAttemptLimit());
	}

	/**
	 * The device code of a license activated offline (screen 35), to pass on before the instance image is scanned.
	 */
	public static ElementDescriptor createSignatureScreen(InstanceActivation instance, String deviceCode)
	{
		ElementDescriptor screen = screen(35, instance);
		addText(screen, instance, "MultiDeviceLicenseActivationSuccess");
		// The device code is offered for copying with the response's copy text.
		addCode(screen, instance, "DeviceCode", "ClipboardCopyResponse", deviceCode);
		addButtons(screen, instance);
		return screen;
	}

	/**
	 * Scan of the instance activation image (screen 36).
	 */
	public static ElementDescriptor createRegistrationSummary(InstanceActivation instance)
	{
		return activationScanScreen(36, instance, instance.getOfflineInstanceActivation().getImageFormat());
	}

	/**
	 * What the instance activation still needs (screen 37): the new local password, the identifier (14) and the user
	 * identifier, each when asked for.
	 */
	public static ElementDescriptor createActivationInputScreen(ExtraActivationData extra, PostActivation post,
			boolean password, boolean identifier, boolean userId)
	{
		ElementDescriptor screen = screen(37, extra);
		if (userId)
		{
			// The user identifier is asked first, before the password.
			addInput(screen, 4, extra, "UserIdentifier", null, false, 40);
		}
		if (password)
		{
			addInput(screen, 2, extra, "CreatePassword", null, true, 0);
		}
		if (identifier)
		{
			addInput(screen, 14, extra, "CreatePasswordConfirmation", null, true, 0);
		}
		addButtons(screen, extra);
		return screen;
	}

	// ******************************** Secure channel ********************************

	/**
	 * Scan of the secure-channel message (screen 38).
	 */
	public static ElementDescriptor createStart(SecureTransaction transaction)
	{
		ElementDescriptor screen = screen(38, transaction);
		addScan(screen, transaction, false, transaction.getImageFormat());
		addButtons(screen, transaction);
		return screen;
	}

	/**
	 * Scan of a secure-channel message (screen 38), for the transaction the flow goes back to.
	 */
	public static ElementDescriptor createTransactionScreen(SecureTransaction transaction)
	{
		return createStart(transaction);
	}

	/**
	 * Confirmation of a secure-channel message before its response is computed (screen 39): its data when its flags
	 * ask to show them, with the local password when it is not held or a transaction whose response is generated with
	 * the score asks for it.
	 */
	public static ElementDescriptor createConfirmation(SecureTransaction transaction, MessageFlags flags)
	{
		ElementDescriptor screen = screen(39, transaction);
		addText(screen, transaction, "WarningMessage");
		// Data is shown only when the flags ask for confirmation; null flags show none.
		addData(screen, transaction, shownData(flags));
		addText(screen, transaction, "PressOkMessage");
		// The display-only rule can ask for the password even when no score response needs it.
		addPassword(screen, transaction, SessionRules.isDisplayOnly());
		addButton(screen, transaction, "No", BACK);
		addButton(screen, transaction, "Yes", OK);
		return screen;
	}

	/**
	 * A transaction fetched from the server (screen 46) with its data, to accept (30) or deny (31), with the local
	 * password when accepting asks for it.
	 */
	public static ElementDescriptor createDetailMessage(SecureTransaction transaction, String name, String user,
			String data)
	{
		ElementDescriptor screen = screen(46, transaction);
		// The service name is replaced first, so a name that itself contains %_UserIdentifier_%
		// also gets the user filled in. For example, "Sign for %_ServiceName_%" with "Bank" gives
		// "Sign for Bank".
		Label question = transaction.getLabel("TransactionAcceptRejectMessage").copy();
		question.setText(StringUtils.replaceAll(StringUtils.replaceAll(question.getText(), "%_ServiceName_%", name),
				"%_UserIdentifier_%", user));
		screen.addContentItem(new Message("TransactionAcceptRejectMessage", question));
		addData(screen, transaction, data);
		// asked is false here, so the password is asked only when a score response needs it.
		addPassword(screen, transaction, false);
		addButton(screen, transaction, "Deny", 31);
		addButton(screen, transaction, "Accept", 30);
		return screen;
	}

	/**
	 * The response to a server challenge (screen 46), with the data when the flags ask to show them, to accept (30)
	 * or deny (31).
	 */
	public static ElementDescriptor createResponseMessage(SecureTransaction transaction, MessageFlags flags)
	{
		ElementDescriptor screen = screen(46, transaction);
		addData(screen, transaction, shownData(flags));
		addPassword(screen, transaction, false);
		addButton(screen, transaction, "Deny", 31);
		addButton(screen, transaction, "Accept", 30);
		return screen;
	}

	/**
	 * Before the accepted transaction is sent for validation (screen 47), with the local password when it is not held
	 * or asked for.
	 */
	public static ElementDescriptor createValidation(SecureTransaction transaction)
	{
		ElementDescriptor screen = screen(47, transaction);
		addText(screen, transaction, "PressOkMessage");
		addPassword(screen, transaction, SessionRules.isDisplayOnly());
		addButtons(screen, transaction);
		return screen;
	}

	/**
	 * Result of a secure-channel message (screen 40): the title and text given, the data when the flags ask to show
	 * them, the response unless the display setting is false, and, outside host mode, a button that leaves the app
	 * (29).
	 */
	public static ElementDescriptor createResult(SecureTransaction transaction, MessageFlags flags,
			SignedOutput output, boolean hostMode, Object display, Object title, Object text)
	{
		ElementDescriptor screen = screen(40, transaction);
		if (title != null)
		{
			// A title given replaces the form's name. A TextBase gives its text; any other object
			// gives String.valueOf.
			screen.setTitle(textOf(title));
		}
		if (text != null)
		{
			screen.addContentItem(new Message("ResultText", new Label(textOf(text))));
		}
		addData(screen, transaction, shownData(flags));
		// Only an explicit Boolean.FALSE hides the response; null or any other value shows it. An
		// empty response shows nothing (addCode).
		if (output != null && !Boolean.FALSE.equals(display))
		{
			addCode(screen, transaction, "ResultResponse", "ClipboardCopyResponse", output.getResponse());
		}
		if (!hostMode)
		{
			// Exit (29) is offered only outside host mode.
			addButton(screen, transaction, "Exit", 29);
		}
		addButton(screen, transaction, "OK", OK);
		return screen;
	}

	/**
	 * What stays under the error when the server refused the validation (screen 40): nothing but the button that
	 * leaves it.
	 */
	public static ElementDescriptor createValidationErrorEnvelope()
	{
		Form form = AppContext.getConfiguration();
		// Built on the general configuration, so no transaction form is needed.
		ElementDescriptor screen = screen(40, form);
		addButton(screen, form, "OK", OK);
		return screen;
	}

	// ******************************** Transaction data signing ********************************

	/**
	 * The transactions waiting for a signature (screen 42), each to choose (100+i) by its identifier and name.
	 */
	public static ElementDescriptor createTransactionListEnvelope(TransactionDataSigning signing, List<RichText> transactions)
	{
		ElementDescriptor screen = screen(42, signing);
		// A null list gives a screen with only Back.
		if (transactions != null)
		{
			for (int i = 0; i < transactions.size(); i++)
			{
				RichText transaction = transactions.get(i);
				// Option 100 + i is read back by TransactionHandler.onAction as
				// transactions.get(option - 100), so both must use the same list order.
				screen.addContentItem(new ExtendedMessage(transaction.getTitle(), new Label(transaction.getSubtitle()),
						100 + i, null));
			}
		}
		addButton(screen, signing, "Back", BACK);
		return screen;
	}

	/**
	 * A transaction of the list (screen 43): its name and the texts of its data shown, each aligned, bold and italic as
	 * its run asks, to accept (30) or deny (31), with the local password when it is asked for.
	 */
	public static ElementDescriptor createTransactionEnvelope(TransactionDataSigning signing, RichText transaction)
	{
		ElementDescriptor screen = screen(43, signing);
		screen.addContentItem(new Message("Title", new Label(transaction.getSubtitle())));
		if (transaction.getRuns() != null)
		{
			for (TextRun run : transaction.getRuns())
			{
				// Hidden runs are left off the screen, yet TransactionHandler.sign still takes
				// every indexed run as a data field.
				if (!run.isHidden())
				{
					char spacing = run.getAlignment() == 1 ? 'C' : run.getAlignment() == 8 ? 'D' : 'L';
					screen.addContentItem(new Message("Values", FormattedTextBuilder.buildStyledText(
							new FormatSpec(run.getText(), false, run.isBold(), run.isItalic(), spacing, ' '),
							signing.getDynamic("Values"))));
				}
			}
		}
		addText(screen, signing, "WarningMessage");
		if (SessionRules.isPasswordRequired())
		{
			// The password entry comes from the general configuration's form, not from the signing
			// form.
			addInput(screen, 2, AppContext.getConfiguration(), "Password", null, true, 0);
		}
		addButton(screen, signing, "Deny", 31);
		addButton(screen, signing, "Accept", 30);
		return screen;
	}

	/**
	 * What stays under the error when the server refused the transaction list (screen 42, empty).
	 */
	public static ElementDescriptor createErrorEnvelope()
	{
		Form form = AppContext.getConfiguration();
		ElementDescriptor screen = screen(42, form);
		addButton(screen, form, "Back", BACK);
		return screen;
	}

	// ******************************** Accounts and one-time password ********************************

	/**
	 * Choice of the stored account (screen 25), each by its name (300+i).
	 */
	public static ElementDescriptor createUserSelectionMessage()
	{
		Form form = AppContext.getConfiguration();
		ElementDescriptor screen = screen(25, form);
		List<TransactionData> accounts = AbstractStorageManager.getInstance().getData().getItems();
		for (int i = 0; i < accounts.size(); i++)
		{
			// Option 300 + i is index i of the stored accounts; for example, the second account is
			// 301.
			screen.addContentItem(new ExtendedMessage(null, new Label(accounts.get(i).getName()), 300 + i,
					null));
		}
		return screen;
	}

	/**
	 * Entry of the local password and of the challenge (screen 19) before the one-time password is computed.
	 */
	public static ElementDescriptor createEmptyEnvelope()
	{
		Form form = AppContext.getConfiguration();
		ElementDescriptor screen = screen(19, form);
		addInput(screen, 2, form, "Password", null, true, 0);
		if (SessionRules.isFirstItemValid())
		{
			// The challenge field comes from the first activation's PostActivation. The cast
			// requires that activation to be a BaseActivation.
			BaseActivation first = (BaseActivation) AppContext.getInstance().getActivationFlow().getActivations().get(0);
			addInput(screen, 11, first.getPostActivation(), "Challenge", null, false, 0);
		}
		addButtons(screen, form);
		return screen;
	}

	/**
	 * The one-time password computed at the start (screen 24), under the texts of the first activation's
	 * PostActivation, whose crypto application computes it.
	 */
	public static ElementDescriptor createOtpEnvelope(String otp)
	{
		// Same cast: the first activation must be a BaseActivation.
		Form form = ((BaseActivation) AppContext.getInstance().getActivationFlow().getActivations().get(0))
				.getPostActivation();
		ElementDescriptor screen = screen(24, form);
		addCode(screen, form, "ResultResponse", "ClipboardCopyResponse", otp);
		addButton(screen, form, "OK", OK);
		return screen;
	}

	/**
	 * The response of an action (screen 24), under the action's title and with its caption (ResultResponse).
	 */
	public static ElementDescriptor createResponseEnvelope(ActionModel action, String response)
	{
		ElementDescriptor screen = screen(24, action);
		addCode(screen, action, "ResultResponse", "ClipboardCopyResponse", response);
		addButton(screen, action, "OK", OK);
		return screen;
	}

	// ******************************** Main screen ********************************

	/**
	 * The main screen (20): the profile's applications (4000+i) and settings (5000+i), each by its menu item.
	 */
	public static ElementDescriptor createMainMenu()
	{
		ApplicationList applications = AppContext.getActivationSettings().getApplicationList();
		ElementDescriptor screen = screen(20, applications);
		// Forms with no menu text, and the token derivation setting, get no entry. Ids still
		// follow list positions, so gaps can appear, as in 4000 then 4002.
		addMenuItems(screen, applications.getApplications(), 4000);
		addMenuItems(screen, AppContext.getActivationSettings().getSettings().getScreens(), 5000);
		return screen;
	}

	/**
	 * Entry of the local password (screen 18) that a flow asks for before it goes on.
	 */
	public static ElementDescriptor createPasswordEnvelope()
	{
		Form form = AppContext.getConfiguration();
		ElementDescriptor screen = screen(18, form);
		addInput(screen, 2, form, "Password", null, true, 0);
		addButtons(screen, form);
		return screen;
	}

	/**
	 * Entry of an action's data fields (screen 22, entries 51 to 58): those of its input data, else all that its
	 * crypto application takes.
	 */
	public static ElementDescriptor createDataFieldsEnvelope(ActionModel action, int count)
	{
		ElementDescriptor screen = screen(22, action);
		boolean any = false;
		for (int i = 0; i < count; i++)
		{
			// any is true when at least one of the first count fields is required. count must not
			// exceed the length of the action's data field array.
			any |= action.getDataFields()[i].isRequired();
		}
		for (int i = 0; i < count; i++)
		{
			// With any field required, only the required ones are asked; with none, all count
			// fields are. For example, count 3 with only field 2 required asks entry 52 alone.
			if (!any || action.getDataFields()[i].isRequired())
			{
				// Entries 51 to 58 are read back by TokenSelection.onAction, where an entry left
				// out reads as empty.
				addInput(screen, 51 + i, action, "DataField" + (i + 1), null, false, 0);
			}
		}
		addButtons(screen, action);
		return screen;
	}

	/**
	 * The change of the local password (screen 26): the old one (2), the new one (13) and its confirmation (14).
	 */
	public static ElementDescriptor createChangePasswordEnvelope(ChangePasswordScreen form)
	{
		ElementDescriptor screen = screen(26, form);
		addInput(screen, 2, form, "OldPassword", null, true, 0);
		addInput(screen, 13, form, "NewPassword", null, true, 0);
		addInput(screen, 14, form, "ConfirmationPassword", null, true, 0);
		addButtons(screen, form);
		return screen;
	}

	/**
	 * The properties of the account (screen 27), as DigipassAuthManager.getAccountProperties gives them.
	 */
	public static ElementDescriptor createInstanceInfoEnvelope(InstanceInfoScreen form, Hashtable<String, String> properties)
	{
		ElementDescriptor screen = screen(27, form);
		// A key absent from the table gives null, which leaves that row out.
		addValue(screen, form, "SerialNumber", properties.get("SERIALNUMBER"));
		addValue(screen, form, "RegistrationIdentifier", properties.get("IDENTIFIER"));
		addValue(screen, form, "UserIdentifier", properties.get("USERID"));
		addValue(screen, form, "PhoneGMTTime", properties.get("GMTTIME"));
		addValue(screen, form, "ClientServerTimeShift", properties.get("CSTIMESHIFT"));
		addValue(screen, form, "Build", AppController.getInstance().getVersion());
		addButton(screen, form, "Back", BACK);
		return screen;
	}

	// ******************************** Building blocks ********************************

	/**
	 * One menu entry per form of the list that has a menu item, with the ids from the base given.
	 */
	private static void addMenuItems(ElementDescriptor screen, List<Object> items, int base)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// The token derivation setting only holds the start's biometric texts: no flow opens it.
			if (items.get(i) instanceof Form && ((Form) items.get(i)).getHint().getText() != null
					&& !(items.get(i) instanceof TokenDerivationScreen))
			{
				screen.addContentItem(new Challenge(((Form) items.get(i)).getHint(), base + i));
			}
		}
	}

	/**
	 * Scan of a multi-device activation image, with Back and Next.
	 */
	private static ElementDescriptor activationScanScreen(int kind, Form form, int imageFormat)
	{
		ElementDescriptor screen = screen(kind, form);
		addText(screen, form, "MultiDeviceLicenseActivationScanImageMessage");
		addScan(screen, form, false, imageFormat);
		addButton(screen, form, "Back", BACK);
		addButton(screen, form, "Next", OK);
		return screen;
	}

	/**
	 * A screen with its id, the form's title (its name), the image behind it (the View's background) and the
	 * profile's header colours.
	 */
	private static ElementDescriptor screen(int kind, Form form)
	{
		ElementDescriptor screen = new ElementDescriptor();
		screen.setKind(kind);
		// The form's name serves as both label and title; createResult may replace the title
		// afterwards.
		screen.setLabel(form.getName());
		screen.setTitle(form.getName());
		screen.setBackground(form.getBackground());
		NotificationStyle layout = AppContext.getConfiguration().getLayout();
		// Header colours always come from the general layout, whatever form is given.
		screen.setBackgroundColor(layout.getHeaderBackgroundColor());
		screen.setForegroundColor(layout.getHeaderTitleColor());
		screen.setCancelable(true);
		screen.setVisible(true);
		screen.setEnabled(true);
		return screen;
	}

	/**
	 * A label of the form, as a text.
	 */
	private static void addText(ElementDescriptor screen, Form form, String key)
	{
		Label label = label(form, key);
		// A form without that label gives no text.
		if (label != null)
		{
			screen.addContentItem(new Message(key, label));
		}
	}

	/**
	 * A value shown with the text of the form's field (or label) of that key; nothing when there is no value.
	 */
	private static void addValue(ElementDescriptor screen, Form form, String key, String value)
	{
		// A null or empty value gives no row at all, whatever captions the form has.
		if (CryptoUtil.isNullOrEmpty(value))
		{
			return;
		}
		// A field's caption takes precedence over a label with the same key.
		Label caption = field(form, key);
		if (caption == null)
		{
			caption = label(form, key);
		}
		if (caption != null)
		{
			screen.addContentItem(new Message(key, caption, value));
		}
	}

	/**
	 * An entry for the form's field of that key; nothing when the form has no such field.
	 */
	private static void addInput(ElementDescriptor screen, int id, Form form, String key, String value, boolean secret,
			int maxLength)
	{
		Field field = field(form, key);
		if (field != null)
		{
			// Editable and not scanned. A form without the field gets no entry for this id.
			screen.addContentItem(new SessionState(id, field, maxLength, secret, true, false, value));
		}
	}

	/**
	 * An entry to type when the value is missing, else the given value shown as it is.
	 */
	private static void addRequested(ElementDescriptor screen, int id, Form form, String key, boolean missing,
			String value, boolean secret)
	{
		Field field = field(form, key);
		// A missing value gives an editable entry. A value given is shown read-only. If it is
		// neither missing nor given, there is no entry.
		if (field != null && (missing || !CryptoUtil.isNullOrEmpty(value)))
		{
			// Limit 40. Editable only when the value is missing.
			screen.addContentItem(new SessionState(id, field, 40, secret, missing, false, value));
		}
	}

	/**
	 * The new local password (2) and its confirmation (14), of the length given (0 for none).
	 */
	private static void addNewPassword(ElementDescriptor screen, Form form, int length)
	{
		// Both entries share the same length limit.
		addInput(screen, 2, form, "CreatePassword", null, true, length);
		addInput(screen, 14, form, "CreatePasswordConfirmation", null, true, length);
	}

	/**
	 * The local password (2), when a transaction whose response is generated with the score asks for it or when
	 * asked to (the screens that compute a response ask it when it is not held); its text comes from the general
	 * settings unless the transaction has its own.
	 */
	private static void addPassword(ElementDescriptor screen, SecureTransaction transaction, boolean asked)
	{
		// && binds tighter than ||, so asked alone is enough. Otherwise both a score response and
		// the password rule are needed.
		if (asked || transaction.isGenerateResponseWithScore() && SessionRules.isPasswordRequired())
		{
			// Uses the transaction's own Password field when it has one, else the general
			// configuration's.
			Form form = field(transaction, "Password") != null ? transaction : AppContext.getConfiguration();
			addInput(screen, 2, form, "Password", null, true, 0);
		}
	}

	/**
	 * The transaction data of a secure-channel message when its flags ask to show them, else null.
	 */
	private static String shownData(MessageFlags flags)
	{
		// Null flags, or flags without confirmation, give no data.
		return flags != null && flags.hasConfirmation() ? flags.getData() : null;
	}

	/**
	 * The transaction data of a secure-channel message, in the form's style for values; nothing when there are none.
	 */
	private static void addData(ElementDescriptor screen, Form form, String text)
	{
		if (!CryptoUtil.isNullOrEmpty(text))
		{
			Label data = new Label(text);
			// getDynamic is called directly, without the fallback in dynamic(), so the form must
			// have a Values style.
			data.setStyle(form.getDynamic("Values").getStyle());
			screen.addContentItem(new Message("Values", data));
		}
	}

	/**
	 * The entry the camera scanner fills with the image's content (12), and with its type (15) when asked; its limit is
	 * the profile's image format (0 QR code, 1 Cronto image, 2 either).
	 */
	private static void addScan(ElementDescriptor screen, Form form, boolean withType, int imageFormat)
	{
		Button next = button(form, "Next");
		// The scan entry's text is the Next button's text, or null when there is none.
		Field field = new Field(next != null ? next.getText() : null, null);
		// The image format goes in the limit slot. The entry is not editable and is filled by the
		// scanner.
		screen.addContentItem(new SessionState(12, field, imageFormat, false, false, true, null));
		if (withType)
		{
			screen.addContentItem(new SessionState(15, new Field(null, null), 0, false, false, true, null));
		}
	}

	/**
	 * A generated code with its caption, the text shown when it is copied, and the form's style for it; nothing when
	 * there is no code.
	 */
	private static void addCode(ElementDescriptor screen, Form form, String key, String copyKey, String code)
	{
		if (CryptoUtil.isNullOrEmpty(code))
		{
			return;
		}
		Label copied = label(form, copyKey);
		Dynamic style = dynamic(form, key);
		// A missing caption or copy text stays null; a missing style becomes a default Dynamic.
		screen.addContentItem(new TokenRequest(key, label(form, key), copied != null ? copied.getText() : null,
				style != null ? style : new Dynamic(), code));
	}

	/**
	 * One menu entry per form of the list, by its menu item, with the ids from the base given.
	 */
	private static void addMenu(ElementDescriptor screen, List<? extends Form> forms, int base)
	{
		for (int i = 0; i < forms.size(); i++)
		{
			// Every form gets an entry, unlike addMenuItems, which skips those without a menu
			// text.
			screen.addContentItem(new Challenge(forms.get(i).getHint(), base + i));
		}
	}

	/**
	 * The Back (0) and OK (17) buttons.
	 */
	private static void addButtons(ElementDescriptor screen, Form form)
	{
		addButton(screen, form, "Back", BACK);
		addButton(screen, form, "OK", OK);
	}

	/**
	 * The form's button of that key with the option id given; nothing when the form has no such button.
	 */
	private static void addButton(ElementDescriptor screen, Form form, String key, int option)
	{
		Button button = button(form, key);
		if (button != null)
		{
			// A missing button is left out, so a screen may have no Back or no OK.
			screen.addButton(new Slot(button, option));
		}
	}

	private static String textOf(Object value)
	{
		// null would become the text "null", but createResult passes only non-null values.
		return value instanceof TextBase ? ((TextBase) value).getText() : String.valueOf(value);
	}

	/**
	 * Form lookups throw IllegalArgumentException for an unknown key. These helpers turn that into
	 * null, so keys the profile does not define are skipped.
	 */
	private static Label label(Form form, String key)
	{
		try
		{
			return form.getLabel(key);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	private static Field field(Form form, String key)
	{
		try
		{
			return form.getField(key);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	private static Button button(Form form, String key)
	{
		try
		{
			return form.getButton(key);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	private static Dynamic dynamic(Form form, String key)
	{
		try
		{
			return form.getDynamic(key);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}
}
