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

/**
 * Every member is static and the class has no fields, so all state it touches lives in
 * AppController, AppContext, the storage and key managers and SecretStore.
 */
public final class DigipassAuthManager
{
    /**
     * Build a hashtable with the data fields of the current activation.
     * @see #getAccountProperties(TransactionData)
     * @return the hashtable with the data fields
     */
    public static Hashtable<String, String> getAccountProperties() {
    	// Uses whichever activation AppController currently holds.
    	return getAccountProperties(AppController.getInstance().getCurrentActivation());
    }

    /**
     * Always puts SERIALNUMBER, and adds SEQUENCENUMBER, IDENTIFIER and USERID only when present.
     * It adds one APPCOUNTER_n entry per enabled event-based data field it considers, and GMTTIME
     * plus CSTIMESHIFT once when any considered field is time-based. Which fields are considered
     * depends on the session rules: either every field the token reports, or only the fields
     * referenced by configured list items.
     */
    public static Hashtable<String, String> getAccountProperties(TransactionData activation) {
        Hashtable<String, String> hashtable = new Hashtable<>();
        // The service session supplies the serial number, the optional sequence number, the data
        // field specs and the GMT time used below; the activation itself is not changed.
        ServiceResult cryptoApp = SdkBridge.createServiceSession(activation.getStaticVector(), activation.getDynamicVector());
        hashtable.put("SERIALNUMBER", cryptoApp.getSerialNumber());
        if (cryptoApp.hasSequenceNumber()) {
            // The sequence number is stored as a decimal string, e.g. 3 becomes "3".
            hashtable.put("SEQUENCENUMBER", Integer.toString(cryptoApp.getSequenceNumber()));
        }

        // The registration id and the user id are each added only when non-null and non-empty;
        // otherwise the key is absent from the table, not mapped to an empty value.
        String transferData = activation.getRegistrationId();
        if (!CryptoUtil.isNullOrEmpty(transferData)) {
            hashtable.put("IDENTIFIER", transferData);
        }

        String description = activation.getUserId();
        if (!CryptoUtil.isNullOrEmpty(description)) {
            hashtable.put("USERID", description);
        }

        // The application list is read on both paths but only used by the else branch.
        List<Object> applications = AppContext.getActivationSettings().getApplicationList().getApplications();
        boolean timeBased = false;
        // When both rules hold, every enabled field the token reports is scanned and the
        // configured application list is ignored.
        if (SessionRules.hasNoStandardActivation() && SessionRules.hasWaitingTransfer()) {
            ServiceResult.DataFieldSpec[] dataFields = cryptoApp.getDataFieldSpecs();
            int length = dataFields.length;

            for (int i = 0; i < length; i++) {
                if (dataFields[i].isEnabled()) {
                    if (dataFields[i].isTimeBased()) {
                        timeBased = true;
                    }

                    if (dataFields[i].isEventBased()) {
                        // The key uses the spec's own index and its counter directly; e.g. an
                        // event-based spec with index 2 and counter 15 yields APPCOUNTER_2 = "15".
                        hashtable.put("APPCOUNTER_" + (int) dataFields[i].getIndex(), Long.toString(dataFields[i].getCounter()));
                    }
                }
            }
        } else {
            // Only ActionModel and TransactionDataSigning items contribute; items of any other
            // type are skipped.
            for (int i = 0; i < applications.size(); i++) {
                if (applications.get(i) instanceof ActionModel) {
                    ActionModel applicationItem = (ActionModel) applications.get(i);
                    if (SessionRules.isSlotValid(applicationItem) && applicationItem.isCryptoAppIndexSet()) {
                        // The configured crypto application index is 1-based, so index 1 reads the
                        // spec at array position 0; it must lie between 1 and the number of specs.
                        ServiceResult.DataFieldSpec dataField = cryptoApp.getDataFieldSpecs()[applicationItem.getCryptoAppIndex() - 1];
                        if (dataField != null && dataField.isEnabled()) {
                            if (dataField.isTimeBased()) {
                                timeBased = true;
                            }

                            if (dataField.isEventBased()) {
                                // The key uses the configured index, and the counter is looked up
                                // by matching spec index through getAppCounter rather than taken
                                // from the array position.
                                hashtable.put("APPCOUNTER_" + applicationItem.getCryptoAppIndex(), Long.toString(getAppCounter(cryptoApp, applicationItem.getCryptoAppIndex())));
                            }
                        }
                    }
                } else if (applications.get(i) instanceof TransactionDataSigning) {
                    TransactionDataSigning transactionItem = (TransactionDataSigning) applications.get(i);
                    if (SessionRules.isItemUsable(transactionItem)) {
                        // Both the authentication and the signature indexes are 1-based positions
                        // into the same spec array.
                        ServiceResult.DataFieldSpec dataFieldChallenge = cryptoApp.getDataFieldSpecs()[transactionItem.getAuthenticationCryptoAppIndex() - 1];
                        ServiceResult.DataFieldSpec dataFieldResponse = cryptoApp.getDataFieldSpecs()[transactionItem.getSignatureCryptoAppIndex() - 1];
                        // Both fields must be present and enabled; if either fails, neither
                        // counter is added and neither can mark the table time-based.
                        if (dataFieldChallenge != null && dataFieldChallenge.isEnabled() && dataFieldResponse != null && dataFieldResponse.isEnabled()) {
                            // One time-based field of the pair is enough to add the time entries.
                            if (dataFieldChallenge.isTimeBased() || dataFieldResponse.isTimeBased()) {
                                timeBased = true;
                            }

                            if (dataFieldChallenge.isEventBased()) {
                                hashtable.put("APPCOUNTER_" + transactionItem.getAuthenticationCryptoAppIndex(), Long.toString(getAppCounter(cryptoApp, transactionItem.getAuthenticationCryptoAppIndex())));
                            }

                            if (dataFieldResponse.isEventBased()) {
                                // When both indexes are equal, this put writes the same key and
                                // value a second time.
                                hashtable.put("APPCOUNTER_" + transactionItem.getSignatureCryptoAppIndex(), Long.toString(getAppCounter(cryptoApp, transactionItem.getSignatureCryptoAppIndex())));
                            }
                        }
                    }
                }
            }
        }

        // The time entries are added at most once, however many time-based fields were seen;
        // CSTIMESHIFT is the shift last set through setServerTime.
        if (timeBased) {
            hashtable.put("GMTTIME", Long.toString(cryptoApp.getGmtTime()));
            hashtable.put("CSTIMESHIFT", String.valueOf(AppController.getInstance().getTimeShift()));
        }

        return hashtable;
    }

    /**
     * Wraps a bare code in an EncryptedOutput so it can be mapped like an SDK result.
     */
    public static KeyValuePair buildResultFromCode(int code) throws ControllerException {
    	return buildResultFromReturn(new EncryptedOutput(code));
    }

    /**
     * Without an AppContext instance there is no Form to read texts from, so a fixed English
     * message with a null key is returned; otherwise the code is mapped against the error form as
     * a non-password error of type 0 with the stored policy and service index 0.
     */
    public static KeyValuePair buildResultFromReturn(EncryptedOutput result) throws ControllerException {
        KeyValuePair resultErr;
        if (AppContext.getInstance() == null) {
            // E.g. code 7 gives "An internal error occurred with code : 7." and a null key.
            resultErr = new KeyValuePair(null, StringUtils.replaceAll("An internal error occurred with code : %_ErrorCode_%.", "%_ErrorCode_%", Integer.toString(result.getReturnCode())));
        } else {
            resultErr = mapReturnCodeToError(AppContext.getInstance().getErrorForm(), result, false, (byte) 0, null, 0);
        }

        return resultErr;
    }

    /**
     * The type byte picks among the message variants that mapReturnCodeToError offers for codes
     * -4068 to -4071.
     */
    public static KeyValuePair buildErrorFromCode(Form app, int code, byte type) throws ControllerException {
        return mapReturnCodeToError(app, new EncryptedOutput(code), false, type, null, 0);
    }

    /**
     * The index is the service index used when mapping needs a policy record or a parse error must
     * be reported.
     */
    public static KeyValuePair buildErrorFromCodeAndIndex(Form app, int code, int index) throws ControllerException {
        return buildErrorFromResult(app, new EncryptedOutput(code), index);
    }

    /**
     * Maps as a non-password error of type 0 using the stored policy.
     */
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
        // The session uses the current activation's vectors and the user key; the dynamic vector
        // is neither updated nor saved here.
        SignatureResult result = SdkBridge.createSession(AppController.getInstance().getCurrentActivation().getStaticVector(), AppController.getInstance().getCurrentActivation().getDynamicVector(),
                challengeData, AbstractKeyManager.getInstance().getUserKey());
        // A non-zero code throws, with challengeData.subType passed as the error type for the mapping.
        if (result.getReturnCode() != 0) {
            throw new ControllerException(buildErrorFromCode(app, result.getReturnCode(), challengeData.subType));
        }
        return result.getDataField();
    }

    /**
     * Integer division drops the sub-unit remainder, e.g. 1500 becomes 1, before SdkBridge
     * converts the value into the shift that is stored on AppController and saved.
     * generateChallengeResponse and getAccountProperties read this shift later.
     */
    public static void setServerTime(long serverTime) throws ControllerException {

        long time = SdkBridge.convertTime(serverTime / 1000);
        AppController.getInstance().setTimeShift(time);
        AbstractStorageManager.getInstance().save();
    }

    /**
     * Validation runs in a fixed order and the first failing check throws: empty old password,
     * empty new password, lengths, characters, confirmation. Only then is the SDK called, for all
     * stored accounts or just the current one, and the new password is kept in SecretStore only
     * after every step succeeded.
     */
    public static void changePassword(String oldPassword, String password, String confirmPwd) throws ControllerException {
        Form app = AppContext.getActivationSettings().getSettings().getChangePasswordScreen();
        FadParser fad = AbstractStorageManager.getActiveCryptoInfo();
        // An empty old password is accepted when the active policy's isExpired() is false.
        if(CryptoUtil.isNullOrEmpty(oldPassword) && fad.isExpired())
            throw new ControllerException("OldPasswordEmpty", app.getError("OldPasswordEmpty").getText());
        if(CryptoUtil.isNullOrEmpty(password))
            throw new ControllerException("NewPasswordEmpty", app.getError("NewPasswordEmpty").getText());
        // The policy's getCount() is the minimum length for both old and new password, e.g. 6
        // rejects "12345" with the tag replaced by 6.
        int minLength = fad.getCount();
        // The old password is already known non-empty here when isExpired() is true, because the
        // first check would have thrown.
        if(fad.isExpired() && oldPassword.length() < minLength)
            throw new ControllerException("OldPasswordTooShort", StringUtils.replaceAll(app.getError("OldPasswordTooShort").getText(), "%_MinLength_%", Integer.toString(minLength)));
        // The new password is known non-null here because of the emptiness check above.
        if(password.length() < minLength)
            throw new ControllerException("NewPasswordTooShort", StringUtils.replaceAll(app.getError("NewPasswordTooShort").getText(), "%_MinLength_%", Integer.toString(minLength)));
        // The old password is checked against the active format and the new one, with the flag
        // set, against the target format.
        checkPasswordCharactersWithFlag(oldPassword, "OldPasswordCharactersNotAlphanumeric", "OldPasswordCharactersNotNumeric", app, false);
        checkPasswordCharactersWithFlag(password, "NewPasswordCharactersNotAlphanumeric", "NewPasswordCharactersNotNumeric", app, true);
        // Without the confirmation rule confirmPwd is ignored; with it, a null confirmPwd fails
        // the equals check.
        if(SessionRules.isPasswordConfirmationRequired() && !password.equals(confirmPwd))
            throw new ControllerException("ConfirmationPasswordIncorrect", app.getError("ConfirmationPasswordIncorrect").getText());
        EncryptedOutput result;
		// With a locally activated instance the change is applied to every stored account, each
		// with its own key, so they all end up with the same password.
		if (SessionRules.hasLocalActivatedInstance())
		{
			List<TransactionData> accounts = AbstractStorageManager.getInstance().getData().getItems();
			int otherCode;
			boolean bDigipassLocked = false, bPasswordWeak = false, bPasswordCorrect = true;
			otherCode = -1;
			for (TransactionData application : accounts)
			{
				String key = AbstractKeyManager.getInstance().getKeyForAccount(application);
				// Each account's returned payload is written back whatever its return code.
				result = SdkBridge.changePasswordText(application.getStaticVector(), application.getDynamicVector(), oldPassword, password, key);
				application.setDynamicVector(result.getUpdatedPayload());
				// Codes -4029, -4028 and -4030 set flags; any other non-zero code is remembered in
				// otherCode.
				if (result.getReturnCode() == -4029)
						bPasswordCorrect = false;
					else if(result.getReturnCode() == -4028)
						bPasswordWeak = true;
					else if (result.getReturnCode() == -4030)
						bDigipassLocked = true;
					else if (result.getReturnCode() != 0)
						otherCode = result.getReturnCode();
				}
			// One save persists every account's updated vector before any failure is thrown below.
			AbstractStorageManager.getInstance().save();
			// When several accounts fail for different reasons, a locked account is reported
			// first, then a weak password, then a wrong password, then any other code. Only the
			// last other code seen is kept in otherCode.
			if (bDigipassLocked)
				throw new ControllerException("ApplicationLocked", app.getError("ApplicationLocked").getText());
			else if (bPasswordWeak)
				throw new ControllerException("PasswordWeak", app.getError("PasswordWeak").getText());
			else if (!bPasswordCorrect)
				throw new ControllerException("PasswordWrong", app.getError("PasswordWrong").getText());
			else if (otherCode != -1)
				throw new ControllerException("InternalError", StringUtils.replaceAll(app.getError("InternalError").getText(), "%_ErrorCode_%", Integer.toString(otherCode)));
			// The stored format is updated only when no failure was thrown above and the active
			// format differs from the target one; then every account gets the target format and
			// the storage is saved again.
			if ((SessionRules.getActivePasswordFormat()) != SessionRules.getPasswordFormat())
			{
				for (TransactionData application : accounts)
				{
					application.setPasswordFormat(SessionRules.getPasswordFormat());
				}
				AbstractStorageManager.getInstance().save();
			}
		}
		else
		{
			// Without a local instance only the current activation is changed.
			TransactionData activation = AppController.getInstance().getCurrentActivation();
			String key = AbstractKeyManager.getInstance().getKeyForAccount(activation);
	        result = SdkBridge.changePasswordText(activation.getStaticVector(), activation.getDynamicVector(), oldPassword, password, key);
	        // handleResult writes the payload back, saves and throws the mapped error on a
	        // non-zero code, so the format update below runs only on success.
	        handleResult(app, result, false, 0, (byte) 0);
			if ((SessionRules.getActivePasswordFormat()) != SessionRules.getPasswordFormat())
	        {
				AppController.getInstance().getCurrentActivation().setPasswordFormat(SessionRules.getPasswordFormat());
				AbstractStorageManager.getInstance().save();
			}
		}
        // Reached only when every check and SDK call above succeeded.
        SecretStore.storeSecret(password);

    }

    /**
     * Checks against the active password format, as for a password already in use.
     */
    public static void checkPasswordCharacters(String password, String errorAlphanumeric, String errorNumeric, Form app) throws ControllerException {
        checkPasswordCharactersWithFlag(password, errorAlphanumeric, errorNumeric, app, false);
    }

    /**
     * When both format rules are true, the numeric check runs first, so its error wins.
     */
    public static void checkPasswordCharactersWithFlag(String password, String errorAlphanumeric, String errorNumeric, Form app, boolean newMode) throws ControllerException {
        boolean bIsNumeric = SessionRules.isActivePasswordNumeric();
        boolean bIsAlphanumeric = SessionRules.isActivePasswordAlphanumeric();

        if(newMode)
        {
        	// a new password is checked against the target mode
        	bIsNumeric = SessionRules.isPasswordNumeric();
        	bIsAlphanumeric = SessionRules.isPasswordAlphanumeric();
        }
        // The numeric check passes only for a decimal string; the alphanumeric check below then
        // applies independently.
        if (bIsNumeric && !CryptoUtil.isDecimalString(password))
        	throw new ControllerException(errorNumeric, app.getError(errorNumeric).getText());
       	if(bIsAlphanumeric && !CryptoUtil.isAlphanumeric(password))
       		throw new ControllerException(errorAlphanumeric, app.getError(errorAlphanumeric).getText());
    }

    /**
     * A null or empty password returns without any check or SDK call. Otherwise the SDK checks it
     * against the current activation and the outcome decides which error, if any, is thrown.
     */
    public static void verifyPassword(String password, Form app) throws ControllerException {
        if(CryptoUtil.isNullOrEmpty(password)) {
            return;
        }
        TransactionData activation = AppController.getInstance().getCurrentActivation();
        String key = AbstractKeyManager.getInstance().getKeyForAccount(activation);
        ComputeResult result = SdkBridge.computeWithTagText(activation.getStaticVector(), activation.getDynamicVector(), password, key);
        // The updated payload is stored and saved even when the password is wrong, so the reduced
        // remaining-tries state survives a restart.
        activation.setDynamicVector(result.getUpdatedPayload());
        AbstractStorageManager.getInstance().save();
        // E.g. a wrong password with 2 tries left gives the PasswordWrong text with its
        // remaining-tries tag replaced by "2".
        if (result.getReturnCode() == -4029) {
            int remainingTries = result.getRemainingTries();
            throw new ControllerException("PasswordWrong", StringUtils.replaceAll(app.getError("PasswordWrong").getText(), "%_RemainingTries_%", remainingTries + ""));
        } else if (result.getReturnCode() == -4030) {
            throw new ControllerException("ApplicationLocked", app.getError("ApplicationLocked").getText());
        } else if (result.getReturnCode() != 0) {
            // Any other non-zero code is mapped with service index 0.
            throw new ControllerException(buildErrorFromCodeAndIndex(app, result.getReturnCode(), 0));
        }
    }

    /**
     * Checks one password against every stored account, skipping the current one unless
     * checkCurrentApp is set. A null or empty password or an empty account list returns without
     * any SDK call or save.
     */
    public static void checkPasswordAcrossApps(String cleanPwd, Form app, boolean checkCurrentApp) throws ControllerException {
        if(CryptoUtil.isNullOrEmpty(cleanPwd))
            return;

        List<TransactionData> apps = AbstractStorageManager.getInstance().getData().getItems();
        if(apps.size() <= 0)
            return;

        // When the current activation is not in the list, indexOf gives -1 and no account is
        // skipped.
        int currentAppIndex = apps.indexOf(AppController.getInstance().getCurrentActivation());
        ComputeResult result = null;
        boolean lockApp = false;
        boolean incorrectPassword = false;
        int otherCode = -1;
        // When several accounts report a wrong password, the tries of the last one win.
        int remainingTries = -1;
        for(int i = 0; i < apps.size(); i++) {
            if(!checkCurrentApp && i == currentAppIndex)
                continue;
            TransactionData activation = apps.get(i);
            String key = AbstractKeyManager.getInstance().getKeyForAccount(activation);
            result = SdkBridge.computeWithTagText(activation.getStaticVector(), activation.getDynamicVector(), cleanPwd, key);
            // Every checked account gets its payload written back, success or not.
            activation.setDynamicVector(result.getUpdatedPayload());
            if (result.getReturnCode() == -4029) {
                remainingTries = result.getRemainingTries();
                incorrectPassword = true;
            }
            else if(result.getReturnCode() == -4030)
                lockApp = true;
            else if(result.getReturnCode() != 0)
                otherCode = result.getReturnCode();
        }
        // A single save after the loop persists all updated vectors before any throw; a locked
        // account outranks a wrong password, which outranks any other code, and only the last
        // other code is kept.
        AbstractStorageManager.getInstance().save();
        if(lockApp)
            throw new ControllerException("ApplicationLocked", app.getError("ApplicationLocked").getText());
        else if(incorrectPassword) {
            String errorMessage = app.getError("PasswordWrong").getText();
            errorMessage = StringUtils.replaceAll(errorMessage, "%_RemainingTries_%", Integer.toString(remainingTries));
            throw new ControllerException("PasswordWrong", errorMessage);
        } else if(otherCode != -1)
            throw new ControllerException(buildErrorFromCodeAndIndex(app, otherCode, 0));
    }

    /**
     * Uses the non-active timestamp variant.
     */
    public static String generateOtp(String password, String data) throws ControllerException {
        return generateOtpWithTime(password, data, false);
    }

    /**
     * The first activation of the activation flow supplies both the error form and the crypto
     * application index; the flow must hold at least one activation.
     */
    public static String generateOtpWithTime(String password, String data, boolean checkActive)
            throws ControllerException {
        FadParser fad = AbstractStorageManager.getActiveCryptoInfo();
        PostActivation progress = AppContext.getInstance().getActivationFlow().getActivations().get(0)
                .getPostActivation();
        // Only null falls back to the stored secret; an empty string is kept as is.
        if(password == null)
            password = SecretStore.getSecret();
        // A password is required only when the policy's isExpired() is true.
        if(fad.isExpired() && CryptoUtil.isNullOrEmpty(password))
            throw new ControllerException("PasswordEmpty", progress.getError("PasswordEmpty").getText());
        byte[] signature = AppController.getInstance().getCurrentActivation().getStaticVector();
        byte[] payload = AppController.getInstance().getCurrentActivation().getDynamicVector();
        // The timestamp comes from the stored data, with checkActive passed through.
        long time = AbstractStorageManager.getInstance().getData().getTimestamp(checkActive);
        int counter = progress.getCryptoAppIndex();
        // Without a PostActivation crypto application, the token's first application.
        if (counter == 0)
            counter = SdkBridge.createServiceSession(signature, payload).getDataFieldSpecs()[0].getIndex();
        // The counter doubles as the index handed to handleResultDetailed, so errors that need a
        // policy record use it.
        SignedResult result = SdkBridge.activateText(signature, payload, password, time, counter, AbstractKeyManager.getInstance().getUserKey(), data);
        handleResultDetailed(progress, result, false, null, counter, (byte) 0);

        // Keeps the password actually used, which may be the one read from SecretStore.
        SecretStore.storeSecret(password);
        return result.getResponse();
    }

    /**
     * Passes a null policy string, so any policy-dependent message uses the stored policy.
     */
    public static void handleResult(Form app, EncryptedOutput result, boolean isPassword, int challengeIndex, byte type) throws ControllerException {
        handleResultDetailed(app, result, isPassword, null, challengeIndex, type);
    }

    /**
     * A null payload leaves the current activation's vector unchanged, but the storage is saved
     * either way and always before a non-zero code throws.
     */
    public static void handleResultDetailed(Form app, EncryptedOutput result, boolean isPassword, String fadData, int index, byte type) throws ControllerException {
        if(result.getUpdatedPayload() != null)
            AppController.getInstance().getCurrentActivation().setDynamicVector(result.getUpdatedPayload());
        AbstractStorageManager.getInstance().save();
        if(result.getReturnCode() != 0)
            throw new ControllerException(mapReturnCodeToError(app, result, isPassword, type, fadData, index));
    }

    /**
     * Any non-zero return code yields null instead of an exception, so callers must check for
     * null.
     */
    public static ActivationInfo getActivationInfo(TransactionData activation, String data) throws ControllerException {
        ActivationResult result = SdkBridge.parseActivationInfo(activation.getStaticVector(), activation.getDynamicVector(), data, (byte) 1,
                AbstractKeyManager.getInstance().getKeyForAccount(activation));
        if (result.getReturnCode() == 0) {
            return result.getActivationInfo();
        }
        return null;
    }

    /**
     * Scans all specs for a matching index; when several match the last one wins, and when none
     * matches the result is 0.
     */
    private static long getAppCounter(ServiceResult result, int index) {
        long counter = 0;
        for(int i = 0; i < result.getDataFieldSpecs().length; i++) {
            ServiceResult.DataFieldSpec specs = result.getDataFieldSpecs()[i];
            if(specs.getIndex() == index)
                counter = specs.getCounter();
        }
        return counter;
    }

    /**
     * buildMessageParams starts from the settings returned here.
     */
    public static HttpRequest getAppSettings(ActionModel item) {
        HttpRequest settings = item.getOutputData().getAction().copy();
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
        // The policy's label fills the serial-number tag.
        FadParser fad = AbstractStorageManager.getActiveCryptoInfo();
        StringUtils.replaceInMessage(settings, "%_SerialNumber_%", fad.getLabel());
        // The sequence number tag uses a fresh getActiveCryptoInfo call and is written in decimal.
        StringUtils.replaceInMessage(settings, "%_SequenceNumber_%", Integer.toString(AbstractStorageManager.getActiveCryptoInfo().getSequenceNumber()));
        StringUtils.replaceInMessage(settings, "%_OTP_%", otpResult);

        // Challenge i replaces the i-th marker of DtfMarkers.dtfMarkers, so that array must hold
        // at least as many markers as there are challenges.
        if(challenges != null) {
            for(int i = 0; i < challenges.length; i++) {
                StringUtils.replaceInMessage(settings, DtfMarkers.dtfMarkers[i], challenges[i]);
            }
        }

        // When the rule reports a slot conflict, the first challenge also fills the generic
        // challenge tag.
        if (SessionRules.isSlotConflict(fad, app.getCryptoAppIndex()))
            StringUtils.replaceInMessage(settings, "%_Challenge_%", challenges[0]);
        // The user identifier tag is replaced only when the user id is non-empty; otherwise it
        // stays in the settings.
        String identifier = AppController.getInstance().getCurrentActivation().getUserId();
        if(!CryptoUtil.isNullOrEmpty(identifier)) {
            StringUtils.replaceInMessage(settings, "%_UserIdentifier_%", identifier);
        }

        return settings;
    }

    /**
     * A null policy string selects the stored active policy; otherwise the string is parsed. A
     * parse failure is turned into a ControllerException carrying the error built from the
     * parser's code and the service index.
     */
    private static FadParser resolvePasswordPolicy(Form app, String fadData, int serviceIndex) throws ControllerException {
        FadParser fad;
        if(fadData == null) {
        	fad = AbstractStorageManager.getActiveCryptoInfo();
        }else{
            try {
            	fad = new FadParser(fadData);
            }catch(FadParseException e) {
                throw new ControllerException(buildErrorFromResult(app, new EncryptedOutput(e.errorCode), serviceIndex), e);
            }
        }
        return fad;
    }

    /**
     * The key starts as InternalError and each case replaces message and key; the default case
     * keeps the key and puts the return code into the text. All exceptions, including the
     * ControllerException from resolvePasswordPolicy, are rewrapped with their message.
     */
    private static KeyValuePair mapReturnCodeToError(Form app, EncryptedOutput result, boolean isPassword, byte type, String fadData, int serviceIndex) throws ControllerException {
        String message = null;
        String stringsKey = "InternalError";

        try {
            switch (result.getReturnCode()) {
                case -4524:
                    // always reported as an activation password error
                    isPassword = true;
                    if (isPassword) {
                        message = app.getError("ActivationPasswordInvalid").getText();
                        stringsKey = "ActivationPasswordInvalid";
                    } else {
                        message = app.getError("ActivationCodeInvalid").getText();
                        stringsKey = "ActivationCodeInvalid";
                    }
                    break;
                case -4070:
                case -4069:
                case -4068:
                    // Types 0, 1, 3 and 2 each select their own message key; for any other type
                    // the key stays InternalError.
                    if (type == 0) {
                        message = app.getError("MultiDeviceLicenseActivationMessageImageNotValid").getText();
                        stringsKey = "MultiDeviceLicenseActivationMessageImageNotValid";
                    } else if (type == 1) {
                        message = app.getError("MultiDeviceInstanceActivationMessageImageNotValid").getText();
                        stringsKey = "MultiDeviceInstanceActivationMessageImageNotValid";
                    } else if (type == 3) {
                        message = app.getError("TransactionMessageImageNotValid").getText();
                        stringsKey = "TransactionMessageImageNotValid";
                    } else if(type == 2){
                        message = app.getError("DeactivateMessageNotValid").getText();
                        stringsKey = "DeactivateMessageNotValid";
                    }
                    break;
                case -4071:
                    if (type == 0) {
                        message = app.getError("MultiDeviceLicenseActivationMessageSignatureNotValid").getText();
                        stringsKey = "MultiDeviceLicenseActivationMessageSignatureNotValid";
                    } else if (type == 1) {
                        message = app.getError("MultiDeviceInstanceActivationMessageSignatureNotValid").getText();
                        stringsKey = "MultiDeviceInstanceActivationMessageSignatureNotValid";
                    } else if (type == 3) {
                        message = app.getError("TransactionMessageSignatureNotValid").getText();
                        stringsKey = "TransactionMessageSignatureNotValid";
                    } else if(type == 2){
                        message = app.getError("DeactivateMessageSignatureNotValid").getText();
                        stringsKey = "DeactivateMessageSignatureNotValid";
                    }
                    break;
                case -4044:
                    message = app.getError("DataFieldsCharactersInvalid").getText();
                    stringsKey = "DataFieldsCharactersInvalid";
                    break;
                case -4065:
                    message = app.getError("DataFieldsNotContiguous").getText();
                    stringsKey = "DataFieldsNotContiguous";
                    break;
                case -4063:
                    message = app.getError("TokenDerivationNotSupported").getText();
                    stringsKey = "TokenDerivationNotSupported";
                    break;
                case -4010:
                    message = app.getError("SerialNumberIncorrectLength").getText();
                    stringsKey = "SerialNumberIncorrectLength";
                    break;
                case -4009:
                    stringsKey = "SerialNumberEmpty";
                    message = app.getError("SerialNumberEmpty").getText();
                    break;
                case -4026:
                    // E.g. a policy count of 6 turns the min-length tag of the PasswordTooShort
                    // text into "6".
                    int minLength = resolvePasswordPolicy(app, fadData, serviceIndex).getCount();
                    message = StringUtils.replaceAll(app.getError("PasswordTooShort").getText(), "%_MinLength_%", Integer.toString(minLength));
                    stringsKey = "PasswordTooShort";
                    break;
                case -4025:
                    stringsKey = "PasswordEmpty";
                    message = app.getError("PasswordEmpty").getText();
                    break;
                case -4027:
                    // The maximum length comes from the policy's getLength().
                    int maxLength = resolvePasswordPolicy(app, fadData, serviceIndex).getLength();
                    message = StringUtils.replaceAll(app.getError("PasswordTooLong").getText(), "%_MaxLength_%", Integer.toString(maxLength));
                    stringsKey = "PasswordTooLong";
                    break;
                case -4028:
                    message = app.getError("PasswordWeak").getText();
                    stringsKey = "PasswordWeak";
                    break;
                case -4029:
                    message = app.getError("PasswordWrong").getText();
                    stringsKey = "PasswordWrong";
                    break;
                case -4018:
                    message = app.getError("ActivationDataIncorrectLength").getText();
                    stringsKey = "ActivationDataIncorrectLength";
                    break;
                case -4019:
                    message = app.getError("ActivationDataIncorrectFormat").getText();
                    stringsKey =  "ActivationDataIncorrectFormat";
                    break;
                case -4023:
                    // The same code reports either an activation password or an activation code,
                    // depending on the isPassword argument.
                    if (isPassword) {
                        message = app.getError("ActivationPasswordInvalid").getText();
                        stringsKey = "ActivationPasswordInvalid";
                    } else {
                        message = app.getError("ActivationCodeInvalid").getText();
                        stringsKey = "ActivationCodeInvalid";
                    }
                    break;
                case -4012:
                    // As with -4023, the isPassword argument chooses between the data and the code
                    // variant.
                    if (isPassword) {
                        message = app.getError("ActivationDataIncorrectLength").getText();
                        stringsKey = "ActivationDataIncorrectLength";
                    } else {
                        message = app.getError("ActivationCodeIncorrectLength").getText();
                        stringsKey = "ActivationCodeIncorrectLength";
                    }
                    break;
                case -4013:
                    if (isPassword) {
                        message = app.getError("ActivationDataIncorrectFormat").getText();
                        stringsKey = "ActivationDataIncorrectFormat";
                    } else {
                        message = app.getError("ActivationCodeIncorrectFormat").getText();
                        stringsKey = "ActivationCodeIncorrectFormat";
                    }
                    break;
                case -4076:
                    message = app.getError("MultiDeviceInstanceActivationMessageDeviceIdIncorrect").getText();
                    stringsKey = "MultiDeviceInstanceActivationMessageDeviceIdIncorrect";
                    break;
                case -4077:
                    message = app.getError("MultiDeviceInstanceActivationMessageLicenseIncorrect").getText();
                    stringsKey = "MultiDeviceInstanceActivationMessageLicenseIncorrect";
                    break;
                case -4074:
                    message = app.getError("MultiDeviceLicenseActivationMessageGroupIncorrect").getText();
                    stringsKey = "MultiDeviceLicenseActivationMessageGroupIncorrect";
                    break;
                // Both codes report the application as locked.
                case -4030:
                case -4031:
                    message = app.getError("ApplicationLocked").getText();
                    stringsKey = "ApplicationLocked";
                    break;
                case -4001:
                case -4002:
                    message = app.getError("StaticVectorIncorrectLength").getText();
                    stringsKey = "StaticVectorIncorrectLength";
                    break;
                case -4035:
                    // Uses the first minimum length of the policy record for the service index.
                    byte iMinLength = resolvePasswordPolicy(app, fadData, serviceIndex).findRecord(serviceIndex).getMinLengths()[0];
                    message = StringUtils.replaceAll(app.getError("ChallengeTooShort").getText(), "%_MinLength_%", Integer.toString(iMinLength));
                    stringsKey = "ChallengeTooShort";
                    break;
                case -4003:
                    message = app.getError("StaticVectorIncorrectFormat").getText();
                    stringsKey = "StaticVectorIncorrectFormat";
                    break;
                case -4020:
                    message = app.getError("EventReactivationCounterIncorrectLength").getText();
                    stringsKey = "EventReactivationCounterIncorrectLength";
                    break;
                case -4021:
                    message = app.getError("EventReactivationCounterIncorrectFormat").getText();
                    stringsKey = "EventReactivationCounterIncorrectFormat";
                    break;
                // These two codes reuse the keys of -4020 and -4021.
                case -4014:
                    message = app.getError("EventReactivationCounterIncorrectLength").getText();
                    stringsKey = "EventReactivationCounterIncorrectLength";
                    break;
                case -4015:
                    message = app.getError("EventReactivationCounterIncorrectFormat").getText();
                    stringsKey = "EventReactivationCounterIncorrectFormat";
                    break;
                case -4016:
                    message = app.getError("EventReactivationCounterInvalid").getText();
                    stringsKey = "EventReactivationCounterInvalid";
                    break;
                default:
                    // E.g. code -4999 gives the InternalError text with its error-code tag
                    // replaced by "-4999".
                    message = StringUtils.replaceAll(app.getError("InternalError").getText(), "%_ErrorCode_%", Integer.toString(result.getReturnCode()));
            }

            // Any chosen text containing the remaining-tries tag gets the policy's getFlags()
            // value in its place.
            if (message.indexOf("%_RemainingTries_%") != -1)
                message = StringUtils.replaceAll(message, "%_RemainingTries_%", Integer.toString(resolvePasswordPolicy(app, fadData, serviceIndex).getFlags()));
        } catch (Exception ex) {
            throw new ControllerException(ex.getMessage(), ex);
        }

        return new KeyValuePair(stringsKey, message);
    }

    /**
     * Resolves the password to use and, when the policy's isExpired() is true, checks it. It
     * returns the password the SDK call should receive.
     */
    private static String normalizePassword(String password, FadParser fad, Form app)
            throws ControllerException {
        // When isExpired() is false no check runs, so the returned value may be the stored secret,
        // null or empty.
        String cleanPassword = password;
        // An empty password falls back to the stored secret; the checks below use the resolved one.
        if (CryptoUtil.isNullOrEmpty(password))
			cleanPassword = SecretStore.getSecret();
        // Checks run in order: emptiness, characters against the active format, minimum length,
        // then the cross-account check.
        if (fad.isExpired()) {
            if(CryptoUtil.isNullOrEmpty(cleanPassword)) {
                throw new ControllerException("PasswordEmpty", app.getError("PasswordEmpty").getText());
            }
            checkPasswordCharacters(cleanPassword, "PasswordCharactersNotAlphanumeric", "PasswordCharactersNotNumeric", app);
            if (cleanPassword.length() < fad.getCount()) {
                throw new ControllerException("PasswordTooShort",
                        StringUtils.replaceAll(app.getError("PasswordTooShort").getText(), "%_MinLength_%",
                                Integer.toString(fad.getCount())));
            }
			// The cross-account check includes the current account and saves every account's
			// updated vector.
			if(SessionRules.hasLocalActivatedInstance())
				checkPasswordAcrossApps(cleanPassword, app, true);
        }
        return cleanPassword;
    }

    /**
     * Builds three score categories, platform, user and context, each with weighted boolean
     * factors and its own threshold from the score-generation section, and passes them to
     * ClientScore.
     */
    public static byte computeClientScore(Form app, int serviceIndex) throws ControllerException {
        try {
			StyleParams section = AppContext.getInstance().getErrorForm().getScoreGeneration();
			Vector<ScoreFactor> platformFactors = new Vector<>();
			// The device group holds one factor, true when the device status is 2, weighted by the
			// device state weight; the status is read only when the profile runs the root detection.
			String policy = AppContext.getActivationSettings().getRootDetection().getPolicy();
			platformFactors.add(new ScoreFactor(!"ignore".equalsIgnoreCase(policy) && AppController.getInstance().getRootingStatus() == 2, (float) section.getRootingStatusWeight()));
			String scoreName = AbstractScoringManager.getInstance().getScoreName();
			double weight;
			boolean isModified;

			// The score version selects which configured minimum version and weight apply; the
			// factor is true when the score name differs from that minimum, e.g. version 1
			// compares against the iOS minimum and uses the iOS weight.
			switch(AbstractScoringManager.getInstance().getScoreVersion()) {
				case 0:
					isModified = !StringUtils.areEqual(scoreName, section.getAndroidMinimumVersion());
					weight = section.getAndroidWeight();
					break;
				case 1:
					isModified = !StringUtils.areEqual(scoreName, section.getIosMinimumVersion());
					weight = section.getIosWeight();
					break;
				case 2:
					isModified = !StringUtils.areEqual(scoreName, section.getWindowsPhoneMinimumVersion());
					weight = section.getWindowsPhoneWeight();
					break;
				case 3:
					isModified = !StringUtils.areEqual(scoreName, section.getBlackBerryMinimumVersion());
					weight = section.getBlackBerryWeight();
					break;
				default:
					// Any other version adds a false factor with weight 0.
					isModified = false;
					weight = 0;
			}
			platformFactors.addElement(new ScoreFactor(isModified, (float) weight));
			ScoreCategory platformCategory = new ScoreCategory(platformFactors, (float) section.getPlatformThreshold());

			Vector<ScoreFactor> userFactors = new Vector<>();
			// The password factor is true when the policy's isExpired() is false.
			userFactors.addElement(new ScoreFactor(!AbstractStorageManager.getActiveCryptoInfo().isExpired(), (float) section.getPasswordProtectedWeight()));
			// The biometry factor is added only when DialogManager is enabled, and is true when
			// biometrics are not used.
			if (DialogManager.getInstance().isEnabled()) {
				userFactors.addElement(new ScoreFactor(!SessionRules.isBiometricUsed(), (float) section.getBiometryProtectedWeight()));
			}
			ScoreCategory userCategory = new ScoreCategory(userFactors, (float) section.getUserThreshold());

			Vector<ScoreFactor> contextFactors = new Vector<>();
			// The context factor is true when DeviceCheckManager reports nothing detected,
			// weighted by the geolocation weight.
			contextFactors.addElement(new ScoreFactor(!DeviceCheckManager.getInstance().isDetected(), (float) section.getGeolocationWeight()));
			ScoreCategory contextCategory = new ScoreCategory(contextFactors, (float) section.getContextThreshold());

			return ClientScore.computeScore(platformCategory, userCategory, contextCategory);
        } catch(ClientScoreSDKException se) {
			// Score errors use the caller's form, while geolocation errors use the error form;
			// both put the SDK error code into the InternalError text.
			String msg = StringUtils.replaceAll(app.getError("InternalError").getText(), "%_ErrorCode_%", Integer.toString(se.getErrorCode()));
			throw new ControllerException(msg, se);
		} catch (GeolocationSDKException ge) {
			String msg = StringUtils.replaceAll(AppContext.getInstance().getErrorForm().getError("InternalError").getText(), "%_ErrorCode_%", Integer.toString(ge.getErrorCode()));
			throw new ControllerException("InternalError", msg, ge);
		} catch (ControllerException ce) {
			// The root detection's own failure
			throw ce;
		}
		catch (Exception e) {
			// Any other failure gets the plain InternalError text, without a code substitution.
			throw new ControllerException("InternalError", AppContext.getInstance().getErrorForm().getError("InternalError").getText(), e);
        }
    }

    /**
     * Resolves and checks the password, chooses a pin key, then calls one of four SDK variants
     * depending on whether challenge fields apply and whether a pin with client score is added.
     * The result goes through handleResult, and the password is stored only on success.
     */
    public static SignedOutput generateChallengeResponse(Form app, int serviceIndex, String password, String[] challengeDataFields, boolean addPin) throws ControllerException {
        FadParser fad = AbstractStorageManager.getActiveCryptoInfo();
        // Normalizing first means the password checks, and any cross-account check with its saves,
        // run before the token is used.
        String cleanPassword = normalizePassword(password, fad, app);
        // The policy record for the service index tells how many challenge fields it expects.
        ServiceResult.DataFieldSpec specs = fad.findRecord(serviceIndex);

        String pinKey = null;
        byte version = fad.getCode();
        // The user key is used as pin key when the policy code is at least 3 and not 56, or when
        // the secure state rule allows it; e.g. code 2 gets a key only through that rule,
        // otherwise null is passed.
        if((version != 56 && version >= 3) || SessionRules.isSecureStateAllowed())
        	pinKey = new String(AbstractKeyManager.getInstance().getUserKey());

        SignedOutput result;
        if(specs.getFieldCount() > 0 && challengeDataFields != null) {
            // Only the first getFieldCount entries are normalized, null becoming an empty string,
            // so the array must be at least that long.
            for(int i = 0; i < specs.getFieldCount(); i++)
            	challengeDataFields[i] = (challengeDataFields[i] == null) ? "" : challengeDataFields[i];
            // The pinned variants also take a client score, computed at this point and able to
            // throw its own ControllerException.
            if(addPin) {
            	result = SdkBridge.signTextMulti(AppController.getInstance().getCurrentActivation().getStaticVector(), AppController.getInstance().getCurrentActivation().getDynamicVector(), challengeDataFields, cleanPassword, AppController.getInstance().getTimeShift(), serviceIndex, pinKey, DigipassAuthManager.computeClientScore(app, serviceIndex));
            } else {
            	result = SdkBridge.generateOtpTextMulti(AppController.getInstance().getCurrentActivation().getStaticVector(), AppController.getInstance().getCurrentActivation().getDynamicVector(), challengeDataFields, cleanPassword, AppController.getInstance().getTimeShift(), serviceIndex, pinKey);
            }
        } else {
            if(addPin) {
            	result = SdkBridge.generateOtpTextPinned(AppController.getInstance().getCurrentActivation().getStaticVector(), AppController.getInstance().getCurrentActivation().getDynamicVector(), cleanPassword, AppController.getInstance().getTimeShift(), serviceIndex, pinKey, DigipassAuthManager.computeClientScore(app, serviceIndex));
            } else {
            	result = SdkBridge.generateOtpText(AppController.getInstance().getCurrentActivation().getStaticVector(), AppController.getInstance().getCurrentActivation().getDynamicVector(), cleanPassword, AppController.getInstance().getTimeShift(), serviceIndex, pinKey);
            }
        }

        // Writes the returned payload back, saves, and throws the mapped error on a non-zero code
        // before the password is stored.
        handleResult(app, result, false, serviceIndex, (byte) 0);

        SecretStore.storeSecret(cleanPassword);

        return result;
    }

    /**
     * Signs the given activation data for a service index using the account key, the stored
     * non-active timestamp and, when a pin is added, a fresh client score.
     */
    public static SignedOutput signTransaction(String password, ActivationInfo action, int serviceIndex, Form app, boolean addPin) throws ControllerException {

    	FadParser fad = AbstractStorageManager.getActiveCryptoInfo();
		// The normalized password replaces the argument, so the SDK call and SecretStore both get
		// the resolved value.
		password = normalizePassword(password, fad, app);

        SignedOutput result;
        TransactionData activation = AppController.getInstance().getCurrentActivation();
        String key = AbstractKeyManager.getInstance().getKeyForAccount(activation);
        long time = AbstractStorageManager.getInstance().getData().getTimestamp(false);
        if (addPin) {
                result = SdkBridge.generateOtpTextWithModelPinned(activation.getStaticVector(), activation.getDynamicVector(), action, password, time, serviceIndex, key, DigipassAuthManager.computeClientScore(app, serviceIndex));
        } else {
                result = SdkBridge.generateOtpTextWithModel(activation.getStaticVector(), activation.getDynamicVector(), action, password, time, serviceIndex, key);
        }
        // A non-zero code throws here, so the password is stored only for a successful signature.
        handleResult(app, result, false, serviceIndex, (byte) 0);
        SecretStore.storeSecret(password);

        return result;
    }

}
