/*
 * Provides the static checks and persistence steps that activation flows call around a server
 * exchange: comparing received activation data with what is already stored, validating challenge
 * and password input, detecting a serial number that another stored transaction already carries,
 * and saving the current activation. Every method reads shared singletons (the current activation
 * and handler from AppController, the activation flow from AppContext, the stored items from
 * AbstractStorageManager), so callers must have set the current activation and handler first.
 * Failed checks surface as ControllerException carrying an error key and the form's text for that
 * key.
 */
package com.cyvevex.dp4mobile.common.managers.activation;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.managers.DigipassAuthManager;
import com.cyvevex.dp4mobile.common.managers.SecretStore;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationHandler;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionData;
import com.cyvevex.dp4mobile.common.models.activation.PostActivation;
import com.cyvevex.dp4mobile.common.models.config.form.Form;
import com.cyvevex.dp4mobile.common.models.view.SessionRules;
import com.cyvevex.dp4mobile.common.utils.FadParser;
import com.cyvevex.dp4mobile.common.utils.PinPolicy;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;

import java.util.List;

/**
 * Static helpers shared by activation flows; they read and write the transaction data held by
 * AppController and persist it through AbstractStorageManager.
 */
public abstract class ActivationHelper {

    // Compares the stored activation data with the received one, leaving out the data block and the label prefix
    protected static boolean matchesStoredData(String activationData) {
        // The activation flow's hex string wins; only when it is null is the byte array on the
        // current activation used, and either way data ends up as a separate copy. For an
        // 80-character hex string, 40 bytes are copied.
        String storedData = AppContext.getInstance().getActivationFlow().getStaticVector();
        byte[] data;
        if (storedData != null) {
            int length = storedData.length() / 2;
            data = new byte[length];
            System.arraycopy(CryptoUtil.hexToBytes(storedData), 0, data, 0, length);
        } else if(AppController.getInstance().getCurrentActivation().getStaticVector() != null) {
            int length = AppController.getInstance().getCurrentActivation().getStaticVector().length;
            data = new byte[length];
            System.arraycopy(AppController.getInstance().getCurrentActivation().getStaticVector(), 0, data, 0, length);
        } else {
            data = null;
        }

        // With no stored vector, or an empty one, there is nothing to compare against, so any
        // received data is accepted.
        if (CryptoUtil.isEmpty(data)) {
            return true;
        }
        // Received hex shorter than the stored hex cannot hold it. For example, 40 stored bytes
        // need at least 80 received hex characters.
        if(data.length*2 > activationData.length()){
            return false;
        }
        FadParser actFadParser = new FadParser(data);

        String savedData = CryptoUtil.bytesToHex(data);
        // Only the leading part of the received hex, as long as the stored hex, is compared, and
        // anything after it is ignored.
        String currentData = activationData.substring(0, savedData.length());

        // Both offsets are hex-character positions found in the stored hex and reused unchanged on
        // the received hex, so both strings must place these fields at the same positions.
        // firstOffset is where the parsed data block starts; secondOffset is where the first three
        // label characters start.
        int firstOffset = savedData.indexOf(CryptoUtil.bytesToHex(actFadParser.getData()));
        int secondOffset = savedData.indexOf(CryptoUtil.bytesToHex(actFadParser.getLabel().substring(0, 3).getBytes()));

        String savedDataWithoutEpochAndNonce;
        String currentDataWithoutEpochAndNonce;

        // The two ranges are cut in the order they appear: 16 bytes (32 hex characters) at
        // firstOffset and 3 bytes (6 hex characters) at secondOffset. For example, with
        // secondOffset 10 and firstOffset 30, characters 10–15 and 30–61 are dropped and the
        // pieces joined.
        if (secondOffset < firstOffset) {
            savedDataWithoutEpochAndNonce =
                    savedData.substring(0, secondOffset)
                            + savedData.substring(secondOffset + 3 * 2, firstOffset)
                            + savedData.substring(firstOffset + 16 * 2);
            currentDataWithoutEpochAndNonce =
                    currentData.substring(0, secondOffset)
                            + currentData.substring(secondOffset + 3 * 2, firstOffset)
                            + currentData.substring(firstOffset + 16 * 2);
        } else {
            savedDataWithoutEpochAndNonce =
                    savedData.substring(0, firstOffset)
                            + savedData.substring(firstOffset + 16 * 2, secondOffset)
                            + savedData.substring(secondOffset + 3 * 2);
            currentDataWithoutEpochAndNonce =
                    currentData.substring(0, firstOffset)
                            + currentData.substring(firstOffset + 16 * 2, secondOffset)
                            + currentData.substring(secondOffset + 3 * 2);
        }
        return savedDataWithoutEpochAndNonce.equals(currentDataWithoutEpochAndNonce);
    }

    /**
     * Returns without checking when challenges are disabled, or enabled but not required.
     * Otherwise it rejects an empty challenge, then one shorter than the minimum, then one longer
     * than the maximum, in that order. The bounds come from PinPolicy, using the post-activation
     * crypto app index as its first argument.
     */
    public static void validateChallenge(FadParser fadParser, String challenge) throws ControllerException {
        if (SessionRules.isChallengeEnabled(fadParser)) {
            if (!SessionRules.isChallengeRequired(fadParser)) {
                return;
            }
            PostActivation postActivation = ((ActivationHandler)AppController.getInstance().getCurrentHandler()).currentProfile.getPostActivation();
            int failedAttempts = postActivation.getCryptoAppIndex();

            if (CryptoUtil.isNullOrEmpty(challenge)) {
                throw new ControllerException("ChallengeEmpty", postActivation.getError("ChallengeEmpty").getText());
            }
            int minLength = PinPolicy.getMinValue(failedAttempts, fadParser, 0);
            if (challenge.length() < minLength) {
                // The limit is written into the error text. For example, with a minimum of 4,
                // "%_MinLength_%" becomes "4".
                String message = com.cyvevex.dp4mobile.common.utils.StringUtils.replaceAll(postActivation.getError("ChallengeTooShort").getText(), "%_MinLength_%", Integer.toString(minLength));
                throw new ControllerException("ChallengeTooShort", message);
            }
            int maxLength = PinPolicy.getMaxValue(failedAttempts, fadParser, 0);
            if (challenge.length() > maxLength) {
                String message = com.cyvevex.dp4mobile.common.utils.StringUtils.replaceAll(postActivation.getError("ChallengeTooLong").getText(), "%_MaxLength_%", Integer.toString(maxLength));
                throw new ControllerException("ChallengeTooLong", message);
            }
        }
    }

    /**
     * Checks run only when isPasswordRequired says so: first emptiness, then the character rules,
     * then the confirmation match, which is enforced only when session rules ask for it. The first
     * failure throws.
     */
    public static void validatePassword(FadParser fadParser, String password, String confirmationPassword, Form postActivation) throws ControllerException {
        if(isPasswordRequired(fadParser)) {

            if (CryptoUtil.isNullOrEmpty(password)) {
                throw new ControllerException("PasswordEmpty", postActivation.getError("PasswordEmpty").getText());
            }

            DigipassAuthManager.checkPasswordCharactersWithFlag(password, "PasswordCharactersNotAlphanumeric", "PasswordCharactersNotNumeric", postActivation, false);

            if (SessionRules.isPasswordConfirmationRequired() && !password.equals(confirmationPassword)) {
                throw new ControllerException("ConfirmationPasswordIncorrect", postActivation.getError("ConfirmationPasswordIncorrect").getText());
            }
        }
    }

    public static void checkSerialNotActivated(String serialNumber, Form postActivation) throws ControllerException {
        if (isSerialDuplicate(serialNumber)) {
            throw new ControllerException("SerialNumberAlreadyActivated", postActivation.getError("SerialNumberAlreadyActivated").getText());
        }
    }

    /**
     * Helper method to save the activation and store or clear the password
     *
     * @param signature Activation signature
     * @param otpPassword password
     */
    protected static void saveActivation(byte[] signature, String otpPassword) throws ControllerException {
        // The signature becomes the current activation's static vector, which matchesStoredData
        // falls back to when the activation flow holds no hex string.
        AppController.getInstance().getCurrentActivation().setStaticVector(signature);
        // A name that is already set is kept; otherwise the label of the active crypto info is
        // used.
        if(AppController.getInstance().getCurrentActivation().getName() == null){
            AppController.getInstance().getCurrentActivation().setName(AbstractStorageManager.getActiveCryptoInfo().getLabel());
        }



        // Storage is saved before the secret store is touched, so if save throws, the previous
        // secret stays as it was.
        AbstractStorageManager.getInstance().save();

        // A null or empty password clears the stored secret instead of storing an empty one.
        if (CryptoUtil.isNullOrEmpty(otpPassword)) {
            SecretStore.clearSecret();
        } else {
            SecretStore.storeSecret(otpPassword);
        }
    }


    /**
     * A password must be set up when this parser's data is expired. With multi-instance enabled
     * and more than one stored item, it is also required when the first stored item has expired.
     * With one item or fewer, only the given parser decides.
     */
    public static boolean isPasswordRequired(FadParser fadParser){
        boolean requirePasswordSetup = fadParser.isExpired();

        if(!requirePasswordSetup){
            if (SessionRules.isMultiInstanceEnabled()) {
                List<TransactionData> transactionDataList = AbstractStorageManager.getInstance().getData().getItems();
                if(transactionDataList.size() > 1){
                    FadParser fadParserMaster = AbstractStorageManager.createCryptoInfo(transactionDataList.get(0));
                    if(fadParserMaster.isExpired()){
                        requirePasswordSetup = true;
                    }
                }
            }
        }
        return requirePasswordSetup;
    }

    public static boolean isSerialDuplicate(String serialNumber){
        boolean isDuplicate = false;
        List<TransactionData> transactionDataList = AbstractStorageManager.getInstance().getData().getItems();


        TransactionData current = AppController.getInstance().getCurrentActivation();
        // indexOf gives -1 when there is no current activation or it is not in the list, and then
        // no entry is skipped.
        int currentIndex= current == null ? -1 : transactionDataList.indexOf(current);
        // Stops after the first stored label equal to serialNumber. Items whose crypto info comes
        // back null are passed over.
        for (int i = 0; i < transactionDataList.size() ; i++) {
            if (isDuplicate){
                break;
            }

            // The current activation is excluded so that it is not reported as a duplicate of
            // itself.
            if(i == currentIndex){
                continue;
            }

            FadParser fadParser = AbstractStorageManager.createCryptoInfo(transactionDataList.get(i));

            if(fadParser == null){
                continue;
            }

            if(serialNumber.compareTo(fadParser.getLabel()) == 0){
                isDuplicate = true;
            }
        }
        return isDuplicate;
    }
}
