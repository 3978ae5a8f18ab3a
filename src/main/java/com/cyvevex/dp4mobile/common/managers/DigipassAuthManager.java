package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.digipass.sdk.models.ActivationInfo;
import com.cyvevex.digipass.sdk.utils.clientscore.ClientScore;
import com.cyvevex.digipass.sdk.utils.clientscore.ClientScoreSDKException;
import com.cyvevex.digipass.sdk.utils.clientscore.ScoreCategory;
import com.cyvevex.digipass.sdk.utils.clientscore.ScoreFactor;
import com.cyvevex.digipass.sdk.utils.geolocation.GeolocationSDKException;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.FadParseException;
import com.cyvevex.dp4mobile.common.models.action.ActionModel;
import com.cyvevex.dp4mobile.common.models.action.TransactionDataSigning;
import com.cyvevex.dp4mobile.common.models.activation.BaseActivation;
import com.cyvevex.dp4mobile.common.models.activation.PostActivation;
import com.cyvevex.dp4mobile.common.models.config.form.Form;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.config.style.StyleParams;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionData;
import com.cyvevex.dp4mobile.common.models.pair.KeyValuePair;
import com.cyvevex.dp4mobile.common.models.view.SessionRules;
import com.cyvevex.dp4mobile.common.utils.FadParser;
import com.cyvevex.dp4mobile.common.utils.StringUtils;
import app.sdk.SdkBridge;
import app.sdk.result.ActivationResult;
import app.sdk.result.ComputeResult;
import app.sdk.result.EncryptedOutput;
import app.sdk.result.ServiceResult;
import app.sdk.result.SignatureResult;
import app.sdk.result.SignedOutput;
import app.sdk.result.SignedResult;
import constants.DtfMarkers;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public final class DigipassAuthManager
{
    /**
     * Build a hashtable with the data fields of the current activation.
     * @see #getAccountProperties(TransactionData)
     * @return the hashtable with the data fields
     */
    public static Hashtable<String, String> getAccountProperties() {
    	return getAccountProperties(AppContext2.getInstance().getCurrentActivation());
    }

    public static Hashtable<String, String> getAccountProperties(TransactionData activation) {
        Hashtable<String, String> hashtable = new Hashtable<>();
        ServiceResult cryptoApp = SdkBridge.createServiceSession(activation.getSignature(), activation.getPayload());
        hashtable.put("SERIALNUMBER", cryptoApp.getSerialNumber());
        if (cryptoApp.hasSequenceNumber()) {
            hashtable.put("SEQUENCENUMBER", Integer.toString(cryptoApp.getSequenceNumber()));
        }

        String transferData = activation.getSender();
        if (!CryptoUtil.isNullOrEmpty(transferData)) {
            hashtable.put("IDENTIFIER", transferData);
        }

        String description = activation.getDescription();
        if (!CryptoUtil.isNullOrEmpty(description)) {
            hashtable.put("USERID", description);
        }

        List<Object> action = AppContext.getActivationSettings().getMessageConfig().getApplications();
        boolean mode = false;
        // The branch is chosen on session state. Before activation with a pending transfer, every
        // enabled spec is reported. Otherwise only specs referenced by configured items are
        // reported.
        if (SessionRules.isNotActivated() && SessionRules.hasWaitingTransfer()) {
            ServiceResult.DataFieldSpec[] dataFields = cryptoApp.getDataFieldSpecs();
            int length = dataFields.length;

            for (int i = 0; i < length; i++) {
                if (dataFields[i].isEnabled()) {
                    if (dataFields[i].isTimeBased()) {
                        mode = true;
                    }

                    if (dataFields[i].isEventBased()) {
                        // Keys take the form APPCOUNTER_<index>, for example APPCOUNTER_2 = "15".
                        // A repeated index overwrites the earlier entry.
                        hashtable.put("APPCOUNTER_" + (int) dataFields[i].getIndex(), Long.toString(dataFields[i].getCounter()));
                    }
                }
            }
        } else {
            for (int i = 0; i < action.size(); i++) {
                if (action.get(i) instanceof ActionModel) {
                    ActionModel applicationItem = (ActionModel) action.get(i);
                    if (SessionRules.isSlotValid(applicationItem) && applicationItem.isRequiresNetwork()) {
                        // Slot numbers from the item are 1-based, so slot 1 reads element 0 of the
                        // spec array. A slot of 0, or one past the array length, throws
                        // ArrayIndexOutOfBoundsException.
                        ServiceResult.DataFieldSpec dataField = cryptoApp.getDataFieldSpecs()[applicationItem.getDataFieldCount() - 1];
                        if (dataField != null && dataField.isEnabled()) {
                            if (dataField.isTimeBased()) {
                                mode = true;
                            }

                            if (dataField.isEventBased()) {
                                hashtable.put("APPCOUNTER_" + applicationItem.getDataFieldCount(), Long.toString(getAppCounter(cryptoApp, applicationItem.getDataFieldCount())));
                            }
                        }
                    }
                } else if (action.get(i) instanceof TransactionDataSigning) {
                    TransactionDataSigning transactionItem = (TransactionDataSigning) action.get(i);
                    if (SessionRules.isItemUsable(transactionItem)) {
                        // Both the challenge and the response slot are 1-based. The pair only
                        // counts when both specs are present and enabled.
                        ServiceResult.DataFieldSpec dataFieldChallenge = cryptoApp.getDataFieldSpecs()[transactionItem.getPendingCount() - 1];
                        ServiceResult.DataFieldSpec dataFieldResponse = cryptoApp.getDataFieldSpecs()[transactionItem.getSelectedIndex() - 1];
                        if (dataFieldChallenge != null && dataFieldChallenge.isEnabled() && dataFieldResponse != null && dataFieldResponse.isEnabled()) {
                            if (dataFieldChallenge.isTimeBased() || dataFieldResponse.isTimeBased()) {
                                mode = true;
                            }

                            if (dataFieldChallenge.isEventBased()) {
                                hashtable.put("APPCOUNTER_" + transactionItem.getPendingCount(), Long.toString(getAppCounter(cryptoApp, transactionItem.getPendingCount())));
                            }

                            if (dataFieldResponse.isEventBased()) {
                                hashtable.put("APPCOUNTER_" + transactionItem.getSelectedIndex(), Long.toString(getAppCounter(cryptoApp, transactionItem.getSelectedIndex())));
                            }
                        }
                    }
                }
            }
        }

        // The time fields are added only when at least one reported spec is time based.
        if (mode) {
            hashtable.put("GMTTIME", Long.toString(cryptoApp.getGmtTime()));
            hashtable.put("CSTIMESHIFT", String.valueOf(AppContext2.getInstance().getTimeShift()));
        }

        return hashtable;
    }

    public static KeyValuePair buildResultFromCode(int code) throws ControllerException {
    	return buildResultFromReturn(new EncryptedOutput(code));
    }

    public static KeyValuePair buildResultFromReturn(EncryptedOutput result) throws ControllerException {
        KeyValuePair resultErr;
        // Without an application context there is no error form, so a fixed English message
        // carrying the numeric code is returned with a null key.
        if (AppContext.getInstance() == null) {
            resultErr = new KeyValuePair(null, StringUtils.replaceAll("An internal error occurred with code : %_ErrorCode_%.", "%_ErrorCode_%", Integer.toString(result.getReturnCode())));
        } else {
            resultErr = mapReturnCodeToError(AppContext.getInstance().getErrorForm(), result, false, (byte) 0, null, 0);
        }

        return resultErr;
    }

    public static KeyValuePair buildErrorFromCode(Form app, int code, byte type) throws ControllerException {
        return mapReturnCodeToError(app, new EncryptedOutput(code), false, type, null, 0);
    }

    public static KeyValuePair buildErrorFromCodeAndIndex(Form app, int code, int index) throws ControllerException {
        return buildErrorFromResult(app, new EncryptedOutput(code), index);
    }

    public static KeyValuePair buildErrorFromResult(Form app, EncryptedOutput result, int index) throws ControllerException {
        return mapReturnCodeToError(app, result, false, (byte) 0, null, index);
    }

    /**
     * Generate the computed data from a challenge.
     * @param challengeData the challenge data
     * @param app the form providing the error messages
     * @return the computed data field if success
     */
    public static String getDataField(ActivationInfo challengeData, Form app) throws ControllerException {
        SignatureResult result = SdkBridge.createSession(AppContext2.getInstance().getCurrentActivation().getSignature(), AppContext2.getInstance().getCurrentActivation().getPayload(),
                challengeData, AbstractKeyManager.getInstance().getUserKey());
        // A non-zero code throws, with challengeData.subType passed as the error type for the mapping.
        if (result.getReturnCode() != 0) {
            throw new ControllerException(buildErrorFromCode(app, result.getReturnCode(), challengeData.subType));
        }
        return result.getDataField();
    }

    public static void setServerTime(long serverTime) throws ControllerException {

        // serverTime is in milliseconds and is divided by 1000 before conversion. For example,
        // 1700000000123 becomes 1700000000. The resulting shift is saved right away.
        long time = SdkBridge.convertTime(serverTime / 1000);
        AppContext2.getInstance().setTimeShift(time);
        AbstractStorageManager.getInstance().save();
    }

    public static void changePassword(String oldPassword, String password, String confirmPwd) throws ControllerException {
        Form app = AppContext.getActivationSettings().getOptions().getChangePasswordScreen();
        FadParser fad = AbstractStorageManager.getActiveCryptoInfo();
        // The old password is only required, and length-checked, when the crypto info reports
        // expiry. The new password is always length-checked.
        if(CryptoUtil.isNullOrEmpty(oldPassword) && fad.isExpired())
            throw new ControllerException("OldPasswordEmpty", app.getError("OldPasswordEmpty").getMessage());
        if(CryptoUtil.isNullOrEmpty(password))
            throw new ControllerException("NewPasswordEmpty", app.getError("NewPasswordEmpty").getMessage());
        // For example, with a count of 6, a five-character new password is rejected with
        // %_MinLength_% replaced by 6.
        int minLength = fad.getCount();
        if(fad.isExpired() && oldPassword.length() < minLength)
            throw new ControllerException("OldPasswordTooShort", StringUtils.replaceAll(app.getError("OldPasswordTooShort").getMessage(), "%_MinLength_%", Integer.toString(minLength)));
        if(password.length() < minLength)
            throw new ControllerException("NewPasswordTooShort", StringUtils.replaceAll(app.getError("NewPasswordTooShort").getMessage(), "%_MinLength_%", Integer.toString(minLength)));
        checkPasswordCharactersWithFlag(oldPassword, "OldPasswordCharactersNotAlphanumeric", "OldPasswordCharactersNotNumeric", app, false);
        checkPasswordCharactersWithFlag(password, "NewPasswordCharactersNotAlphanumeric", "NewPasswordCharactersNotNumeric", app, true);
        // Confirmation is only compared when the session rules require a key.
        if(SessionRules.isKeyRequired() && !password.equals(confirmPwd))
            throw new ControllerException("ConfirmationPasswordIncorrect", app.getError("ConfirmationPasswordIncorrect").getMessage());
        EncryptedOutput result;
		if (SessionRules.allItemsReady())
		{
			List<TransactionData> lApp = AbstractStorageManager.getInstance().getData().getItems();
			int iTmp;
			boolean bDigipassLocked = false, bPasswordWeak = false, bPasswordCorrect = true;
			iTmp = -1;
			// Every stored activation is re-encrypted with the same old and new password, so all
			// accounts keep one shared password.
			for (TransactionData application : lApp)
			{
				String key = AbstractKeyManager.getInstance().getKeyForAccount(application);
				result = SdkBridge.changePasswordText(application.getSignature(), application.getPayload(), oldPassword, password, key);
				application.setPayload(result.getUpdatedPayload());
				// The payload is written back before the return code is checked, so a failed
				// attempt still stores the state the SDK returned, such as a changed try counter.
				if (result.getReturnCode() == -4029)
						bPasswordCorrect = false;
					else if(result.getReturnCode() == -4028)
						bPasswordWeak = true;
					else if (result.getReturnCode() == -4030)
						bDigipassLocked = true;
					else if (result.getReturnCode() != 0)
						iTmp = result.getReturnCode();
				}
			// Saved once after the loop, so every account's updated payload is persisted before
			// any error below is thrown.
			AbstractStorageManager.getInstance().save();
			// When several accounts fail for different reasons, a locked account is reported
			// first, then a weak password, then a wrong password, then any other code. Only the
			// last other code seen is kept in iTmp.
			if (bDigipassLocked)
				throw new ControllerException("ApplicationLocked", app.getError("ApplicationLocked").getMessage());
			else if (bPasswordWeak)
				throw new ControllerException("PasswordWeak", app.getError("PasswordWeak").getMessage());
			else if (!bPasswordCorrect)
				throw new ControllerException("PasswordWrong", app.getError("PasswordWrong").getMessage());
			else if (iTmp != -1)
				throw new ControllerException("InternalError", StringUtils.replaceAll(app.getError("InternalError").getMessage(), "%_ErrorCode_%", Integer.toString(iTmp)));
			// When the active count differs from the target mode, every account's attempts value
			// is reset to that mode and saved a second time.
			if ((SessionRules.getActiveCount()) != SessionRules.getMode())
			{
				for (TransactionData application : lApp)
				{
					application.setAttempts(SessionRules.getMode());
				}
				AbstractStorageManager.getInstance().save();
			}
		}
		else
		{
			TransactionData activation = AppContext2.getInstance().getCurrentActivation();
			String key = AbstractKeyManager.getInstance().getKeyForAccount(activation);
	        result = SdkBridge.changePasswordText(activation.getSignature(), activation.getPayload(), oldPassword, password, key);
	        handleResult(app, result, false, 0, (byte) 0);
			if ((SessionRules.getActiveCount()) != SessionRules.getMode())
	        {
				AppContext2.getInstance().getCurrentActivation().setAttempts(SessionRules.getMode());
				AbstractStorageManager.getInstance().save();
			}
		}
        // The new password is stored only after every account, or the current one, was updated
        // without error.
        SecretStore.storeSecret(password);

    }

    public static void checkPasswordCharacters(String password, String errorAlphanumeric, String errorNumeric, Form app) throws ControllerException {
        checkPasswordCharactersWithFlag(password, errorAlphanumeric, errorNumeric, app, false);
    }

    public static void checkPasswordCharactersWithFlag(String password, String errorAlphanumeric, String errorNumeric, Form app, boolean newMode) throws ControllerException {
        boolean bIsNumeric = SessionRules.isActiveModeThree();
        boolean bIsAlphanumeric = SessionRules.isActiveModeTwo();

        // The old password is checked against the current mode; a new password is checked against
        // the target mode.
        if(newMode)
        {
        	// a new password is checked against the target mode
        	bIsNumeric = SessionRules.isModeThree();
        	bIsAlphanumeric = SessionRules.isModeTwo();
        }
        // The numeric check runs before the alphanumeric one, so when both flags are set the
        // numeric error wins.
        if (bIsNumeric && !CryptoUtil.isDecimalString(password))
        	throw new ControllerException(errorNumeric, app.getError(errorNumeric).getMessage());
       	if(bIsAlphanumeric && !CryptoUtil.isAlphanumeric(password))
       		throw new ControllerException(errorAlphanumeric, app.getError(errorAlphanumeric).getMessage());
    }

    public static void verifyPassword(String password, Form app) throws ControllerException {
        // An empty password returns at once with no SDK call and no save.
        if(CryptoUtil.isNullOrEmpty(password)) {
            return;
        }
        TransactionData activation = AppContext2.getInstance().getCurrentActivation();
        String key = AbstractKeyManager.getInstance().getKeyForAccount(activation);
        ComputeResult result = SdkBridge.computeWithTagText(activation.getSignature(), activation.getPayload(), password, key);
        // The updated payload is stored and saved even when the password is wrong, so the reduced
        // remaining-tries state survives a restart.
        activation.setPayload(result.getUpdatedPayload());
        AbstractStorageManager.getInstance().save();
        if (result.getReturnCode() == -4029) {
            int remainingTries = result.getRemainingTries();
            throw new ControllerException("PasswordWrong", StringUtils.replaceAll(app.getError("PasswordWrong").getMessage(), "%_RemainingTries_%", remainingTries + ""));
        } else if (result.getReturnCode() == -4030) {
            throw new ControllerException("ApplicationLocked", app.getError("ApplicationLocked").getMessage());
        } else if (result.getReturnCode() != 0) {
            throw new ControllerException(buildErrorFromCodeAndIndex(app, result.getReturnCode(), 0));
        }
    }

    public static void checkPasswordAcrossApps(String cleanPwd, Form app, boolean checkCurrentApp) throws ControllerException {
        // An empty password, or no stored activations, returns without checking anything.
        if(CryptoUtil.isNullOrEmpty(cleanPwd))
            return;

        List<TransactionData> apps = AbstractStorageManager.getInstance().getData().getItems();
        if(apps.size() <= 0)
            return;

        int currentAppIndex = apps.indexOf(AppContext2.getInstance().getCurrentActivation());
        ComputeResult result = null;
        boolean lockApp = false;
        boolean incorrectPassword = false;
        int iTmp = -1;
        int remainingTries = -1;
        for(int i = 0; i < apps.size(); i++) {
            // With checkCurrentApp false, the current activation is skipped. An indexOf result of
            // -1 never matches, so every account is checked.
            if(!checkCurrentApp && i == currentAppIndex)
                continue;
            TransactionData activation = apps.get(i);
            String key = AbstractKeyManager.getInstance().getKeyForAccount(activation);
            result = SdkBridge.computeWithTagText(activation.getSignature(), activation.getPayload(), cleanPwd, key);
            // The payload is written back for every account checked, whatever the result.
            activation.setPayload(result.getUpdatedPayload());
            if (result.getReturnCode() == -4029) {
                // When several accounts reject the password, the message shows the remaining tries
                // of the last one checked.
                remainingTries = result.getRemainingTries();
                incorrectPassword = true;
            }
            else if(result.getReturnCode() == -4030)
                lockApp = true;
            else if(result.getReturnCode() != 0)
                iTmp = result.getReturnCode();
        }
        // Saved before any exception is thrown, so the try state of all checked accounts is kept.
        // A locked account is reported before a wrong password, and that before any other code.
        AbstractStorageManager.getInstance().save();
        if(lockApp)
            throw new ControllerException("ApplicationLocked", app.getError("ApplicationLocked").getMessage());
        else if(incorrectPassword) {
            String errorMessage = app.getError("PasswordWrong").getMessage();
            errorMessage = StringUtils.replaceAll(errorMessage, "%_RemainingTries_%", Integer.toString(remainingTries));
            throw new ControllerException("PasswordWrong", errorMessage);
        } else if(iTmp != -1)
            throw new ControllerException(buildErrorFromCodeAndIndex(app, iTmp, 0));
    }

    public static String generateOtp(String password, String data) throws ControllerException {
        return generateOtpWithTime(password, data, false);
    }

    public static String generateOtpWithTime(String password, String data, boolean checkActive)
            throws ControllerException {
        FadParser fad = AbstractStorageManager.getActiveCryptoInfo();
        // The error messages and the retry count come from the first configured activation's
        // progress.
        PostActivation progress = ((BaseActivation) AppContext.getInstance().getActivationFlow().getPlainActivations().get(0)).
                getPostActivation();
        // A null password falls back to the stored secret. An empty one does not, and is only
        // rejected when the crypto info reports expiry.
        if(password == null)
            password = SecretStore.getSecret();
        if(fad.isExpired() && CryptoUtil.isNullOrEmpty(password))
            throw new ControllerException("PasswordEmpty", progress.getError("PasswordEmpty").getMessage());
        byte[] flags = AppContext2.getInstance().getCurrentActivation().getSignature();
        byte[] bytes = AppContext2.getInstance().getCurrentActivation().getPayload();
        long time = AbstractStorageManager.getInstance().getData().getTimestamp(checkActive);
        int counter = progress.getRetries();
        // Without a PostActivation crypto application, the token's first application.
        if (counter == 0)
            counter = SdkBridge.createServiceSession(flags, bytes).getDataFieldSpecs()[0].getIndex();
        SignedResult result = SdkBridge.activateText(flags, bytes, password, time, counter, AbstractKeyManager.getInstance().getUserKey(), data);
        handleResultDetailed(progress, result, false, null, counter, (byte) 0);

        // The secret is stored only after handleResultDetailed returned, that is, only on a zero
        // return code.
        SecretStore.storeSecret(password);
        return result.getResponse();
    }

    public static void handleResult(Form app, EncryptedOutput result, boolean isPassword, int challengeIndex, byte nbChallenge) throws ControllerException {
        handleResultDetailed(app, result, isPassword, null, challengeIndex, nbChallenge);
    }

    public static void handleResultDetailed(Form app, EncryptedOutput result, boolean isPassword, String fad, int index, byte type) throws ControllerException {
        // A null updated payload leaves the stored one unchanged. Storage is saved on success and
        // on failure alike, before the code is mapped to an error.
        if(result.getUpdatedPayload() != null)
            AppContext2.getInstance().getCurrentActivation().setPayload(result.getUpdatedPayload());
        AbstractStorageManager.getInstance().save();
        if(result.getReturnCode() != 0)
            throw new ControllerException(mapReturnCodeToError(app, result, isPassword, type, fad, index));
    }

    public static ActivationInfo getActivationInfo(TransactionData activation, String data) throws ControllerException {
        ActivationResult result = SdkBridge.parseActivationInfo(activation.getSignature(), activation.getPayload(), data, (byte) 1,
                AbstractKeyManager.getInstance().getKeyForAccount(activation));
        // Any non-zero return code yields null instead of an exception.
        if (result.getReturnCode() == 0) {
            return result.getActivationInfo();
        }
        return null;
    }

    /**
     * Returns the counter of the last spec whose index matches, or 0 when none matches.
     */
    private static long getAppCounter(ServiceResult result, int index) {
        long counter = 0;
        for(int a = 0; a < result.getDataFieldSpecs().length; a++) {
            ServiceResult.DataFieldSpec specs = result.getDataFieldSpecs()[a];
            if(specs.getIndex() == index)
                counter = specs.getCounter();
        }
        return counter;
    }

    public static HttpRequest getAppSettings(ActionModel item) {
        HttpRequest settings = item.getSettings().getAction().copy();
        // A copy of the item's request is changed and returned.
        IvrSettings.addPostdSuffix(settings);
        return settings;
    }

    /**
     * Build the message parameters (replace the tags in the settings used for posting messages)
     * @param app the application to build the message for
     * @param otpResult the OTP result
     * @param challenges the challenges, if null the challenge data field tags are not replaced
     * @return the HttpRequest with the tags replaced
     */
    public static HttpRequest buildMessageParams(ActionModel app, String otpResult, String[] challenges) {
        // Tags are replaced in the copy of the item's request returned for this item.
        HttpRequest settings = getAppSettings(app);
        FadParser fad = AbstractStorageManager.getActiveCryptoInfo();
        StringUtils.replaceInMessage(settings, "%_SerialNumber_%", fad.getLabel());
        StringUtils.replaceInMessage(settings, "%_SequenceNumber_%", Integer.toString(AbstractStorageManager.getActiveCryptoInfo().getType()));
        StringUtils.replaceInMessage(settings, "%_OTP_%", otpResult);

        if(challenges != null) {
            // Marker i is replaced with challenge i, so challenges may not have more entries than
            // there are markers.
            for(int i = 0; i < challenges.length; i++) {
                StringUtils.replaceInMessage(settings, DtfMarkers.dtfMarkers[i], challenges[i]);
            }
        }

        // When the slot conflicts, the first challenge also fills %_Challenge_%. This reads
        // challenges[0], so a null or empty array throws here.
        if (SessionRules.isSlotConflict(fad, app.getDataFieldCount()))
            StringUtils.replaceInMessage(settings, "%_Challenge_%", challenges[0]);
        String identifier = AppContext2.getInstance().getCurrentActivation().getDescription();
        // The user identifier tag is left as is when the description is empty.
        if(!CryptoUtil.isNullOrEmpty(identifier)) {
            StringUtils.replaceInMessage(settings, "%_UserIdentifier_%", identifier);
        }

        return settings;
    }

    private static FadParser resolvePasswordPolicy(Form app, String fadData, int serviceIndex) throws ControllerException {
        FadParser fad;
        if(fadData == null) {
        	fad = AbstractStorageManager.getActiveCryptoInfo();
        }else{
            try {
            	fad = new FadParser(fadData);
            }catch(FadParseException e) {
                // The parse error code is turned into a user message through the same mapping,
                // using the given service index.
                throw new ControllerException(buildErrorFromResult(app, new EncryptedOutput(e.errorCode), serviceIndex), e);
            }
        }
        return fad;
    }

    private static KeyValuePair mapReturnCodeToError(Form app, EncryptedOutput result, boolean isPassword, byte type, String fadData, int serviceIndex) throws ControllerException {
        String message = null;
        String stringsKey = "InternalError";

        try {
            switch (result.getReturnCode()) {
                // isPassword is forced to true, so this code always maps to
                // ActivationPasswordInvalid, whatever the caller passed.
                case -4524:
                    // always reported as an activation password error
                    isPassword = true;
                    if (isPassword) {
                        message = app.getError("ActivationPasswordInvalid").getMessage();
                        stringsKey = "ActivationPasswordInvalid";
                    } else {
                        message = app.getError("ActivationCodeInvalid").getMessage();
                        stringsKey = "ActivationCodeInvalid";
                    }
                    break;
                case -4070:
                case -4069:
                case -4068:
                    // A type outside 0 to 3 leaves message null. The indexOf call below then
                    // throws, and the exception is rewrapped by the catch.
                    if (type == 0) {
                        message = app.getError("MultiDeviceLicenseActivationMessageImageNotValid").getMessage();
                        stringsKey = "MultiDeviceLicenseActivationMessageImageNotValid";
                    } else if (type == 1) {
                        message = app.getError("MultiDeviceInstanceActivationMessageImageNotValid").getMessage();
                        stringsKey = "MultiDeviceInstanceActivationMessageImageNotValid";
                    } else if (type == 3) {
                        message = app.getError("TransactionMessageImageNotValid").getMessage();
                        stringsKey = "TransactionMessageImageNotValid";
                    } else if(type == 2){
                        message = app.getError("DeactivateMessageNotValid").getMessage();
                        stringsKey = "DeactivateMessageNotValid";
                    }
                    break;
                case -4071:
                    if (type == 0) {
                        message = app.getError("MultiDeviceLicenseActivationMessageSignatureNotValid").getMessage();
                        stringsKey = "MultiDeviceLicenseActivationMessageSignatureNotValid";
                    } else if (type == 1) {
                        message = app.getError("MultiDeviceInstanceActivationMessageSignatureNotValid").getMessage();
                        stringsKey = "MultiDeviceInstanceActivationMessageSignatureNotValid";
                    } else if (type == 3) {
                        message = app.getError("TransactionMessageSignatureNotValid").getMessage();
                        stringsKey = "TransactionMessageSignatureNotValid";
                    } else if(type == 2){
                        message = app.getError("DeactivateMessageSignatureNotValid").getMessage();
                        stringsKey = "DeactivateMessageSignatureNotValid";
                    }
                    break;
                case -4044:
                    message = app.getError("DataFieldsCharactersInvalid").getMessage();
                    stringsKey = "DataFieldsCharactersInvalid";
                    break;
                case -4065:
                    message = app.getError("DataFieldsNotContiguous").getMessage();
                    stringsKey = "DataFieldsNotContiguous";
                    break;
                case -4063:
                    message = app.getError("TokenDerivationNotSupported").getMessage();
                    stringsKey = "TokenDerivationNotSupported";
                    break;
                case -4010:
                    message = app.getError("SerialNumberIncorrectLength").getMessage();
                    stringsKey = "SerialNumberIncorrectLength";
                    break;
                case -4009:
                    stringsKey = "SerialNumberEmpty";
                    message = app.getError("SerialNumberEmpty").getMessage();
                    break;
                case -4026:
                    // The minimum length comes from the policy in fadData when it is given,
                    // otherwise from the active crypto info.
                    int flags = resolvePasswordPolicy(app, fadData, serviceIndex).getCount();
                    message = StringUtils.replaceAll(app.getError("PasswordTooShort").getMessage(), "%_MinLength_%", Integer.toString(flags));
                    stringsKey = "PasswordTooShort";
                    break;
                case -4025:
                    stringsKey = "PasswordEmpty";
                    message = app.getError("PasswordEmpty").getMessage();
                    break;
                case -4027:
                    int maxLength = resolvePasswordPolicy(app, fadData, serviceIndex).getLength();
                    message = StringUtils.replaceAll(app.getError("PasswordTooLong").getMessage(), "%_MaxLength_%", Integer.toString(maxLength));
                    stringsKey = "PasswordTooLong";
                    break;
                case -4028:
                    message = app.getError("PasswordWeak").getMessage();
                    stringsKey = "PasswordWeak";
                    break;
                case -4029:
                    message = app.getError("PasswordWrong").getMessage();
                    stringsKey = "PasswordWrong";
                    break;
                case -4018:
                    message = app.getError("ActivationDataIncorrectLength").getMessage();
                    stringsKey = "ActivationDataIncorrectLength";
                    break;
                case -4019:
                    message = app.getError("ActivationDataIncorrectFormat").getMessage();
                    stringsKey =  "ActivationDataIncorrectFormat";
                    break;
                case -4023:
                    if (isPassword) {
                        message = app.getError("ActivationPasswordInvalid").getMessage();
                        stringsKey = "ActivationPasswordInvalid";
                    } else {
                        message = app.getError("ActivationCodeInvalid").getMessage();
                        stringsKey = "ActivationCodeInvalid";
                    }
                    break;
                case -4012:
                    if (isPassword) {
                        message = app.getError("ActivationDataIncorrectLength").getMessage();
                        stringsKey = "ActivationDataIncorrectLength";
                    } else {
                        message = app.getError("ActivationCodeIncorrectLength").getMessage();
                        stringsKey = "ActivationCodeIncorrectLength";
                    }
                    break;
                case -4013:
                    if (isPassword) {
                        message = app.getError("ActivationDataIncorrectFormat").getMessage();
                        stringsKey = "ActivationDataIncorrectFormat";
                    } else {
                        message = app.getError("ActivationCodeIncorrectFormat").getMessage();
                        stringsKey = "ActivationCodeIncorrectFormat";
                    }
                    break;
                case -4076:
                    message = app.getError("MultiDeviceInstanceActivationMessageDeviceIdIncorrect").getMessage();
                    stringsKey = "MultiDeviceInstanceActivationMessageDeviceIdIncorrect";
                    break;
                case -4077:
                    message = app.getError("MultiDeviceInstanceActivationMessageLicenseIncorrect").getMessage();
                    stringsKey = "MultiDeviceInstanceActivationMessageLicenseIncorrect";
                    break;
                case -4074:
                    message = app.getError("MultiDeviceLicenseActivationMessageGroupIncorrect").getMessage();
                    stringsKey = "MultiDeviceLicenseActivationMessageGroupIncorrect";
                    break;
                case -4030:
                case -4031:
                    message = app.getError("ApplicationLocked").getMessage();
                    stringsKey = "ApplicationLocked";
                    break;
                case -4001:
                case -4002:
                    message = app.getError("StaticVectorIncorrectLength").getMessage();
                    stringsKey = "StaticVectorIncorrectLength";
                    break;
                case -4035:
                    // Reads the first minimum length of the record for serviceIndex.
                    byte iMinLength = resolvePasswordPolicy(app, fadData, serviceIndex).findRecord(serviceIndex).getMinLengths()[0];
                    message = StringUtils.replaceAll(app.getError("ChallengeTooShort").getMessage(), "%_MinLength_%", Integer.toString(iMinLength));
                    stringsKey = "ChallengeTooShort";
                    break;
                case -4003:
                    message = app.getError("StaticVectorIncorrectFormat").getMessage();
                    stringsKey = "StaticVectorIncorrectFormat";
                    break;
                case -4020:
                    message = app.getError("EventReactivationCounterIncorrectLength").getMessage();
                    stringsKey = "EventReactivationCounterIncorrectLength";
                    break;
                case -4021:
                    message = app.getError("EventReactivationCounterIncorrectFormat").getMessage();
                    stringsKey = "EventReactivationCounterIncorrectFormat";
                    break;
                case -4014:
                    message = app.getError("EventReactivationCounterIncorrectLength").getMessage();
                    stringsKey = "EventReactivationCounterIncorrectLength";
                    break;
                case -4015:
                    message = app.getError("EventReactivationCounterIncorrectFormat").getMessage();
                    stringsKey = "EventReactivationCounterIncorrectFormat";
                    break;
                case -4016:
                    message = app.getError("EventReactivationCounterInvalid").getMessage();
                    stringsKey = "EventReactivationCounterInvalid";
                    break;
                default:
                    message = StringUtils.replaceAll(app.getError("InternalError").getMessage(), "%_ErrorCode_%", Integer.toString(result.getReturnCode()));
            }

            // Any message containing the remaining-tries tag is filled with the value read from
            // the policy flags.
            if (message.indexOf("%_RemainingTries_%") != -1)
                message = StringUtils.replaceAll(message, "%_RemainingTries_%", Integer.toString(resolvePasswordPolicy(app, fadData, serviceIndex).getFlags()));
        } catch (Exception ex) {
            throw new ControllerException(ex.getMessage(), ex);
        }

        return new KeyValuePair(stringsKey, message);
    }

    private static String normalizePassword(String password, FadParser fad, Form app)
            throws ControllerException {
        String cleanPassword = password;
        // An empty password falls back to the stored secret; the checks below use the resolved one.
        if (CryptoUtil.isNullOrEmpty(password))
			cleanPassword = SecretStore.getSecret();
        if (fad.isExpired()) {
            if(CryptoUtil.isNullOrEmpty(cleanPassword)) {
                throw new ControllerException("PasswordEmpty", app.getError("PasswordEmpty").getMessage());
            }
            checkPasswordCharacters(cleanPassword, "PasswordCharactersNotAlphanumeric", "PasswordCharactersNotNumeric", app);
            if (cleanPassword.length() < fad.getCount()) {
                throw new ControllerException("PasswordTooShort",
                        StringUtils.replaceAll(app.getError("PasswordTooShort").getMessage(), "%_MinLength_%",
                                Integer.toString(fad.getCount())));
            }
			// When all items are ready, the password is also verified against every stored
			// account, the current one included.
			if(SessionRules.allItemsReady())
				checkPasswordAcrossApps(cleanPassword, app, true);
        }
        return cleanPassword;
    }

    public static byte computeClientScore(Form app, int serviceIndex) throws ControllerException {
        try {
			StyleParams section = AppContext.getInstance().getErrorForm().getGeolocation();
			Vector<ScoreFactor> weak = new Vector<>();
			// The device group holds one factor, true when the device status is 2, weighted by the
			// device state weight; the status is read only when the profile runs the root detection.
			String policy = AppContext.getActivationSettings().getDeviceConfig().getAction();
			weak.add(new ScoreFactor(!"ignore".equalsIgnoreCase(policy) && AppContext2.getInstance().getRootingStatus() == 2, (float) section.getTranslateX()));
			String activationCode = AbstractScoringManager.getInstance().getScoreName();
			double param;
			boolean isModified;

			// The score version picks which section text is compared with the score name and which
			// number is used as its weight. An unknown version adds a false factor of weight 0.
			switch(AbstractScoringManager.getInstance().getScoreVersion()) {
				case 0:
					isModified = !StringUtils.areEqual(activationCode, section.getLabelText());
					param = section.getOpacity();
					break;
				case 1:
					isModified = !StringUtils.areEqual(activationCode, section.getValueText());
					param = section.getMarginLeft();
					break;
				case 2:
					isModified = !StringUtils.areEqual(activationCode, section.getUnit());
					param = section.getRotation();
					break;
				case 3:
					isModified = !StringUtils.areEqual(activationCode, section.getFontName());
					param = section.getMarginTop();
					break;
				default:
					isModified = false;
					param = 0;
			}
			weak.addElement(new ScoreFactor(isModified, (float) param));
			ScoreCategory input = new ScoreCategory(weak, (float) section.getScaleX());

			Vector<ScoreFactor> performance = new Vector<>();
			performance.addElement(new ScoreFactor(!AbstractStorageManager.getActiveCryptoInfo().isExpired(), (float) section.getTranslateY()));
			// The mode factor joins the security group only when the dialog manager is enabled.
			if (DialogManager.getInstance().isEnabled()) {
				performance.addElement(new ScoreFactor(!SessionRules.isBlockedByMode(), (float) section.getPivotX()));
			}
			ScoreCategory input2 = new ScoreCategory(performance, (float) section.getScaleY());

			Vector<ScoreFactor> multi = new Vector<>();
			multi.addElement(new ScoreFactor(!DeviceCheckManager.getInstance().isDetected(), (float) section.getSkew()));
			ScoreCategory input3 = new ScoreCategory(multi, (float) section.getPivotY());

			return ClientScore.computeScore(input, input2, input3);
        } catch(ClientScoreSDKException se) {
			String msg = StringUtils.replaceAll(app.getError("InternalError").getMessage(), "%_ErrorCode_%", Integer.toString(se.getErrorCode()));
			throw new ControllerException(msg, se);
		} catch (GeolocationSDKException ge) {
			String msg = StringUtils.replaceAll(AppContext.getInstance().getErrorForm().getError("InternalError").getMessage(), "%_ErrorCode_%", Integer.toString(ge.getErrorCode()));
			throw new ControllerException("InternalError", msg, ge);
		} catch (ControllerException ce) {
			// The root detection's own failure
			throw ce;
		}
		catch (Exception e) {
			throw new ControllerException("InternalError", AppContext.getInstance().getErrorForm().getError("InternalError").getMessage(), e);
        }
    }

    public static SignedOutput generateChallengeResponse(Form app, int serviceIndex, String password, String[] challengeDataFields, boolean addPin) throws ControllerException {
        FadParser fad = AbstractStorageManager.getActiveCryptoInfo();
        String emptyRecords = normalizePassword(password, fad, app);
        ServiceResult.DataFieldSpec specs = fad.findRecord(serviceIndex);

        String pinKey = null;
        byte version = fad.getCode();
        // A user key is passed when the version is 3 or higher, except version 56, or when the
        // secure state is allowed. Otherwise pinKey stays null.
        if((version != 56 && version >= 3) || SessionRules.isSecureStateAllowed())
        	pinKey = new String(AbstractKeyManager.getInstance().getUserKey());

        SignedOutput result;
        // The multi-field call is used only when the record expects data fields and challenges
        // were given. Null entries are replaced with empty strings up to the record's field count,
        // so the array must have at least that many entries.
        if(specs.getFieldCount() > 0 && challengeDataFields != null) {
            for(int i = 0; i < specs.getFieldCount(); i++)
            	challengeDataFields[i] = (challengeDataFields[i] == null) ? "" : challengeDataFields[i];
            if(addPin) {
            	// The client score is only computed, and its errors only raised, on the pinned
            	// paths.
            	result = SdkBridge.signTextMulti(AppContext2.getInstance().getCurrentActivation().getSignature(), AppContext2.getInstance().getCurrentActivation().getPayload(), challengeDataFields, emptyRecords, AppContext2.getInstance().getTimeShift(), serviceIndex, pinKey, DigipassAuthManager.computeClientScore(app, serviceIndex));
            } else {
            	result = SdkBridge.generateOtpTextMulti(AppContext2.getInstance().getCurrentActivation().getSignature(), AppContext2.getInstance().getCurrentActivation().getPayload(), challengeDataFields, emptyRecords, AppContext2.getInstance().getTimeShift(), serviceIndex, pinKey);
            }
        } else {
            if(addPin) {
            	result = SdkBridge.generateOtpTextPinned(AppContext2.getInstance().getCurrentActivation().getSignature(), AppContext2.getInstance().getCurrentActivation().getPayload(), emptyRecords, AppContext2.getInstance().getTimeShift(), serviceIndex, pinKey, DigipassAuthManager.computeClientScore(app, serviceIndex));
            } else {
            	result = SdkBridge.generateOtpText(AppContext2.getInstance().getCurrentActivation().getSignature(), AppContext2.getInstance().getCurrentActivation().getPayload(), emptyRecords, AppContext2.getInstance().getTimeShift(), serviceIndex, pinKey);
            }
        }

        handleResult(app, result, false, serviceIndex, (byte) 0);

        // The resolved password, possibly the stored secret, is written back only after a
        // successful result.
        SecretStore.storeSecret(emptyRecords);

        return result;
    }

    public static SignedOutput signTransaction(String password, ActivationInfo action, int serviceIndex, Form app, boolean addPin) throws ControllerException {

    	FadParser fad = AbstractStorageManager.getActiveCryptoInfo();
		// normalizePassword may replace the argument with the stored secret. That value is used
		// for signing and stored again afterwards.
		password = normalizePassword(password, fad, app);

        SignedOutput result;
        TransactionData activation = AppContext2.getInstance().getCurrentActivation();
        String key = AbstractKeyManager.getInstance().getKeyForAccount(activation);
        // Uses the stored time shift with false, unlike generateChallengeResponse, which reads the
        // context's shift.
        long time = AbstractStorageManager.getInstance().getData().getTimestamp(false);
        if (addPin) {
                result = SdkBridge.generateOtpTextWithModelPinned(activation.getSignature(), activation.getPayload(), action, password, time, serviceIndex, key, DigipassAuthManager.computeClientScore(app, serviceIndex));
        } else {
                result = SdkBridge.generateOtpTextWithModel(activation.getSignature(), activation.getPayload(), action, password, time, serviceIndex, key);
        }
        handleResult(app, result, false, serviceIndex, (byte) 0);
        SecretStore.storeSecret(password);

        return result;
    }

}
