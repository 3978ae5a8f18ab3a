package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.digipass.sdk.models.ActivationInfo;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.CancelledException;
import com.cyvevex.dp4mobile.common.managers.AbstractPinFallbackManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.DialogManager;
import com.cyvevex.dp4mobile.common.managers.DigipassAuthManager;
import com.cyvevex.dp4mobile.common.managers.SecretStore;
import com.cyvevex.dp4mobile.common.models.config.form.Form;
import com.cyvevex.dp4mobile.common.models.view.SessionRules;
import app.messaging.MessageFlags;
import app.sdk.result.SignedOutput;

import java.util.Map;

/**
 * Reading and answering a secure-channel transaction message for the current account. The body of
 * a transaction message, once decrypted with the account's keys, is text of six ';'-separated
 * fields: flags, title, serial number, crypto application index, transaction data, domain.
 */
public final class SecureChannelUtils {

    private SecureChannelUtils() {
    }

    /**
     * Computes the response to a secure-channel message with the current account. When the
     * biometric mode applies and no secret is kept, the biometric prompt (or its PIN fallback)
     * gives the secret that replaces the password.
     *
     * @param password the password typed by the user (empty: the kept secret)
     * @param transaction the secure transaction, which gives the texts of the prompt and the errors
     * @param message the decoded message
     * @param cryptoIndex the crypto application that answers
     * @param addPin true to compute the response with the client score
     * @throws CancelledException when the user cancels the prompt
     */
    public static SignedOutput computeOtp(String password, Form transaction, ActivationInfo message, int cryptoIndex,
            boolean addPin) throws ControllerException, CancelledException {
        // Only with biometrics on and no secret kept is the prompt shown; otherwise the password
        // passed in is used as it is.
        if (SessionRules.isBiometricUsed() && !SecretStore.hasSecret()) {
            password = authenticate(transaction);
        }
        return DigipassAuthManager.signTransaction(password, message, cryptoIndex, transaction, addPin);
    }

    /**
     * Returns the decrypted body of a message (hexadecimal text), read with the current account's
     * keys.
     */
    public static String getMessageBody(ActivationInfo message, Form transaction) throws ControllerException {
        return DigipassAuthManager.getDataField(message, transaction);
    }

    /**
     * Reads the flags, the crypto application index and the transaction data from the body of a
     * transaction message.
     *
     * @throws ControllerException TransactionMessageNotValid when the body does not have that layout
     */
    public static MessageFlags parseMessage(ActivationInfo message, Form transaction) throws ControllerException {
        // The hexadecimal body is turned into bytes, then into text with the platform's default
        // charset. split drops trailing empty fields, so a body ending in ";;" gives fewer fields.
        String[] fields = new String(CryptoUtil.hexToBytes(getMessageBody(message, transaction))).split(";");
        try {
            // Field 0 gives the flags, field 3 the crypto index and field 4 the data. With only
            // four fields the data is null. Fewer fields, or a field that is not a number, ends up
            // in the catch below.
            return new MessageFlags(Integer.parseInt(fields[0]), Integer.parseInt(fields[3]),
                    fields.length > 4 ? fields[4] : null);
        } catch (RuntimeException e) {
            // Every parse failure, whether index or number, is reported under the same error key
            // with the form's text for it.
            throw new ControllerException("TransactionMessageNotValid",
                    transaction.getError("TransactionMessageNotValid").getText());
        }
    }

    /**
     * Shows the biometric prompt, then the PIN fallback if the user asks for it, and returns the
     * secret to use.
     */
    private static String authenticate(Form transaction) throws ControllerException, CancelledException {
        String label = AbstractStorageManager.getActiveCryptoInfo().getLabel();
        Form settings = AppContext.getInstance().getSettings();
        // Mode 0 means fingerprint and any other value means face. The mode picks the form keys of
        // every text used below.
        String mode = SessionRules.getBiometricMode() == 0 ? "Fingerprint" : "Face";
        String errorText = transaction.getError("Biometric" + mode + "RecognitionAuthenticationFailed").getText();
        // Whether a credential is stored under this account's label.
        boolean hasInput = !CryptoUtil.isNullOrEmpty(DialogManager.getInstance().loadCredential(label));

        Map.Entry<Integer, String> result = DialogManager.getInstance().showBiometricPrompt(
                transaction.getLabel("Biometric" + mode + "RecognitionDescriptionMessage").getText(),
                SessionRules.getBiometricMode(), settings.getButton("Cancel").getText(), errorText,
                transaction.getButton("Fallback").getText(), hasInput);
        // 1 = failed, 2 = cancelled, 3 = fallback chosen, any other = success
        if (result.getKey() == 3) {
            // The fallback's result replaces the biometric one, so its failure or cancel goes
            // through the same checks below.
            result = AbstractPinFallbackManager.getInstance().generateFallbackCode(
                    transaction.getLabel("Biometric" + mode + "RecognitionFallbackDescriptionMessage").getText(),
                    settings.getButton("Cancel").getText(), settings.getButton("OK").getText());
            // A fallback that neither failed nor was cancelled gives its own value as the secret,
            // not the stored credential.
            if (result.getKey() != 1 && result.getKey() != 2) {
                return result.getValue();
            }
        }
        if (result.getKey() == 1) {
            // The message from the prompt is used when it gives one; otherwise the form's failure
            // text is used.
            throw new ControllerException("Biometric" + mode + "RecognitionAuthenticationFailed",
                    CryptoUtil.isNullOrEmpty(result.getValue()) ? errorText : result.getValue());
        }
        if (result.getKey() == 2) {
            throw new CancelledException();
        }
        // Only reached on biometric success (any key but 1, 2 or 3), which gives the credential
        // stored under the account label.
        return DialogManager.getInstance().loadCredential(label);
    }
}
