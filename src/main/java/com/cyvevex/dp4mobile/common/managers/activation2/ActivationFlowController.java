/*
 * Drives the steps of a device activation flow. onOptionSelected picks a step handler from
 * session.getCount(), and onCancel picks a cancel action from the same count plus the inherited
 * started, serverActivation, identifierRequired and ready flags. Step handlers read entries from
 * numbered session labels and keep them in ContextDataManager, tagged with an origin (UI, SCANNER,
 * SERVER or AUTOLAUNCH), so later steps can read them back. Each step then either sets the next
 * screen with session.setEnvelope or submits through ActivationProcessHelper, ZaltenorActivation
 * or a ServerActivationTask, and each local submission method calls proceed() once its helper
 * returns. activateLocal picks the first screen, activateWith and continueWithCredentials enter
 * the flow with caller values after prepareSession, and a ControllerException from a step becomes
 * an error dialog.
 */
package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.FadParseException;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.DigipassAuthManager;
import com.cyvevex.dp4mobile.common.managers.XmlResponseParser;
import com.cyvevex.dp4mobile.common.managers.activation.ActivationHelper;
import com.cyvevex.dp4mobile.common.managers.activation.ActivationProcessHelper;
import com.cyvevex.dp4mobile.common.managers.activation.ZaltenorActivation;
import com.cyvevex.dp4mobile.common.managers.task.BackgroundTask;
import com.cyvevex.dp4mobile.common.managers.task.ServerActivationTask;
import com.cyvevex.dp4mobile.common.models.activation.ActivationFlow;
import com.cyvevex.dp4mobile.common.models.activation.ExtraActivationData;
import com.cyvevex.dp4mobile.common.models.activation.StandardActivation;
import com.cyvevex.dp4mobile.common.models.activation.StandardActivationEntry;
import com.cyvevex.dp4mobile.common.models.view.MessageFactory;
import com.cyvevex.dp4mobile.common.models.view.PopupFactory;
import com.cyvevex.dp4mobile.common.models.view.SessionRules;
import com.cyvevex.dp4mobile.common.models.config.form.Form;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.utils.FadParser;
import com.cyvevex.message.exception.SecureMessagingSDKException;
import app.sdk.result.EncryptedOutput;
import session.DeviceSession;
import sdk.core.messaging.reader.SecureMessage;
import sdk.core.messaging.reader.SecureMessageReader;

import java.util.Hashtable;

/**
 * Specializes ActivationHandler by overriding its option, cancel, request and activation-data
 * hooks. Most methods cast the inherited currentProfile to StandardActivationEntry, so this
 * controller only works when the current profile has that type; any other type fails with
 * ClassCastException at the first cast.
 */
public class ActivationFlowController extends ActivationHandler {

    public ActivationFlowController(DeviceSession session) {
        super(session);
    }

    /**
     * Checks a parsed QR result before any of it is stored, in this order: both SN and AC present
     * with a ten-character SN, then the serial not yet activated, then the code's character set,
     * then its length. An activated serial is therefore reported even if its code is also
     * malformed. Failures are reported as ImageInvalid with the form's text, except the
     * activated-serial check, which throws whatever checkSerialNotActivated raises.
     */
    private void validateScannedData(Hashtable<String, String> scanResults) throws ControllerException {
        Form activationForm = ((StandardActivationEntry) currentProfile).getActivationData();
        // The containsKey tests run first and && stops early, so get("SN") is only dereferenced
        // when the key exists, and a Hashtable cannot hold null values, so a present key yields a
        // string. Scanned serials must be exactly ten characters; unlike manual entry, no prefix
        // is added to shorter ones.
        boolean valid = scanResults.containsKey("SN") && scanResults.containsKey("AC") && scanResults.get("SN")
                .length() == 10;

        if (!valid) {
            throw new ControllerException("ImageInvalid", activationForm.getError("ImageInvalid").getText());
        }

        FadParser activeCrypto = AbstractStorageManager.getActiveCryptoInfo();

        ActivationHelper.checkSerialNotActivated(scanResults.get("SN"), activationForm);

        String code = scanResults.get("AC");

        // && binds tighter than ||, so this reads as (locked and not hex) or (not locked and not
        // decimal). For example, "12AB" passes when the active crypto is locked but fails when it
        // is not, while "1234" is both decimal and hex and passes in both cases.
        if (activeCrypto.isLocked() && !CryptoUtil.isHexString(code) || !activeCrypto.isLocked() && !CryptoUtil.isDecimalString(code)) {
            throw new ControllerException("ImageInvalid", activationForm.getError("ImageInvalid").getText());
        }

        int maxLength = SessionRules.getCodeLength(activeCrypto);

        // The limit is inclusive: with a code length of 16 from SessionRules, a 16-character code
        // passes and a 17-character one is refused.
        if (code.length() > maxLength) {
            throw new ControllerException("ImageInvalid", activationForm.getError("ImageInvalid").getText());
        }
    }

    /**
     * Option 0 rebuilds the serial message from stored values, and onCancel calls it that way to
     * redisplay this step. Any other option checks the password pair read from labels 2 and 14,
     * then submits the activation with the stored serial, user id, code, ERC and challenge.
     */
    private void handleSerialNumberStep(int option) throws ControllerException {
        // Each value is taken from the UI origin or the scanner origin as passed to
        // ContextDataManager.get, so a value typed by hand and a scanned one are both accepted here.
        String serialNumber = (String) ContextDataManager.get(ContextDataManager.Type.SERIAL_NUMBER, ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER);
        String userId = (String) ContextDataManager.get(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER);
        String activationCode = (String) ContextDataManager.get(ContextDataManager.Type.ACTIVATION_CODE, ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER);
        String erc = (String) ContextDataManager.get(ContextDataManager.Type.ERC, ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER);
        String challenge = (String) ContextDataManager.get(ContextDataManager.Type.CHALLENGE, ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER);

        // Only a non-empty ERC is upper-cased, so null passes through untouched and, for example,
        // "ab12" becomes "AB12". The same rule is applied wherever an ERC is read from a label in
        // this class.
        if (!CryptoUtil.isNullOrEmpty(erc)) {
            erc = erc.toUpperCase();
        }

        if (option == 0) {
            session.setEnvelope(MessageFactory.createSerialMessage((StandardActivationEntry) currentProfile, serialNumber, activationCode, erc, userId, challenge));
        }
        else {
            // The password and its confirmation come only from the current labels and are not
            // written to ContextDataManager in this method.
            String password = session.getLabel(2);
            String passwordConfirmation = session.getLabel(14);
            FadParser activeCrypto = AbstractStorageManager
                    .getActiveCryptoInfo();
            ExtraActivationData activationData = ((StandardActivationEntry) currentProfile).getExtraActivationData();
            // ready stays false while the password is checked and the activation is submitted. The
            // catch below sets it to true only when validation fails, and onCancel acts on this
            // step only while it is false.
            ready = false;

            try {
                ActivationHelper.validatePassword(activeCrypto, password, passwordConfirmation, activationData);
            }
            catch (ControllerException ce) {
                ready = true;

                // Rethrowing lets onOptionSelected turn the refusal into an error dialog, and
                // submitActivation is skipped.
                throw ce;
            }

            // Reached only when validatePassword returned normally; submitActivation then calls
            // proceed() after the helper finishes.
            submitActivation(serialNumber, password, passwordConfirmation, userId, activationCode, erc, challenge);
        }
    }

    /**
     * Option 0 leaves through navigateDefault. Otherwise every field comes from a label and is
     * checked in a fixed order, and then the values are either parked in ContextDataManager for a
     * later password step or submitted at once after the password check.
     */
    private void handleManualEntryStep(int option) throws ControllerException {
        if (option == 0) {
            navigateDefault();
        }
        else {
            String serial = session.getLabel(9);
            String password = session.getLabel(2);
            String passwordConfirmation = session.getLabel(14);
            String identifier = session.getLabel(4);
            String code = session.getLabel(3);
            String erc = session.getLabel(8);
            String challenge = session.getLabel(11);

            if (!CryptoUtil.isNullOrEmpty(erc)) {
                erc = erc.toUpperCase();
            }

            FadParser activeCrypto = AbstractStorageManager
                    .getActiveCryptoInfo();
            FadParser defaultCrypto = AbstractStorageManager.getDefaultCryptoInfo();
            StandardActivation activationNet = ((StandardActivationEntry) currentProfile).getActivationData();

            // Each validator throws ControllerException on failure, so the first failing check in
            // this sequence decides the message shown, and nothing after it runs, including the
            // storing and submission below.
            ActivationProcessHelper.validateSerialNumber(activationNet, serial, activationNet.getOfflineActivationData().isUseSerialNumber());
            ActivationProcessHelper.validateSerialNumberPresence(activeCrypto, activationNet, serial);

            // A short serial number gets the first three characters of the active crypto label as prefix.
            String fullSerial = serial.length() == 10 ? serial
                    : activeCrypto.getLabel().substring(0, 3) + serial;
            // For example, with an active crypto label starting "XYZ" and an entered serial
            // "1234567", the activated-serial check receives "XYZ1234567"; a ten-character entry
            // is checked as typed.
            ActivationHelper.checkSerialNotActivated(fullSerial, activationNet);

            ActivationProcessHelper.validateActivationCode(activationNet, activeCrypto, defaultCrypto, code);

            ExtraActivationData extraData = ((StandardActivationEntry) currentProfile).getExtraActivationData();
            ActivationProcessHelper.validateUserIdentifier(extraData, identifier);
            ActivationHelper.validateChallenge(activeCrypto, challenge);

            // When both conditions hold, the entered values are only saved with UI origin and an
            // extra-data message is shown. The password check and the submission then happen in a
            // later step that reads these values back through ContextDataManager.get.
            boolean skipTransactionCode = SessionRules.isSplitPasswordInput() && AbstractStorageManager.getActiveCryptoInfo().isReady();

            if (skipTransactionCode) {
                ContextDataManager.setValue(serial, ContextDataManager.Type.SERIAL_NUMBER,
                        ContextDataManager.Origin.UI);
                ContextDataManager.setValue(identifier, ContextDataManager.Type.USER_ID,
                        ContextDataManager.Origin.UI);
                ContextDataManager.setValue(code, ContextDataManager.Type.ACTIVATION_CODE,
                        ContextDataManager.Origin.UI);
                ContextDataManager.setValue(erc, ContextDataManager.Type.ERC, ContextDataManager.Origin.UI);
                ContextDataManager.setValue(challenge, ContextDataManager.Type.CHALLENGE,
                        ContextDataManager.Origin.UI);
                session.setEnvelope(MessageFactory.createExtraMessage(extraData));
            }
            else {
                ready = false;

                try {
                    ActivationHelper.validatePassword(activeCrypto, password, passwordConfirmation, extraData);
                }
                catch (ControllerException ce) {
                    ready = true;

                    throw ce;
                }

                // The serial passed on is the value as entered; the prefixed fullSerial is used
                // only for the activated-serial check.
                submitActivation(serial, password, passwordConfirmation, identifier, code, erc, challenge);
            }
        }
    }

    /**
     * Option 0 leaves through navigateDefault. Otherwise label 12 is parsed as a secure credential
     * message, and only the fields the configuration asks for are taken from it; the rest stay
     * null. If a required field is empty, the activation message is shown with flags for what is
     * missing; otherwise the values are validated and a ServerActivationTask is started.
     */
    private void handleActivationDataStep(int option) throws ControllerException {
        if (option == 0) {
            navigateDefault();
        }
        else {
            // The model is read from the current handler held by AppController, not from this
            // controller's own model field.
            StandardActivation activation = ((StandardActivationEntry) ((ActivationHandler) AppController.getInstance().getCurrentHandler()).currentProfile).getActivationData();
            SecureMessage credentials;

            try {
                credentials = SecureMessageReader.parse(session.getLabel(12));
            }
            catch (SecureMessagingSDKException e) {
                // A parse failure is reported with the form's CredentialMessageImageNotValid text,
                // and the reader's exception is not attached as the cause.
                throw new ControllerException("CredentialMessageImageNotValid", activation.getError("CredentialMessageImageNotValid").getText());
            }

            boolean requireRegistrationId = activation.getOnlineActivationData().isUseRegistrationIdentifier();
            boolean requireAuthorizationCode = activation.getOnlineActivationData().isUseAuthorizationCode();
            boolean requirePassword = activation.isUseActivationPassword();
            // Unlike the other three flags, the user id requirement comes from the app-wide
            // activation flow, not from the profile's activation data.
            boolean requireUserId = AppContext.getInstance().getActivationFlow().isUseUserIdentifier();
            String registrationId = requireRegistrationId ? credentials.getRegistrationId() : null;
            String authorizationCode = requireAuthorizationCode ? credentials.getAuthorizationCode() : null;
            String activationPassword = requirePassword ? credentials.getActivationPassword() : null;
            String userId = requireUserId ? credentials.getUserId() : null;
            boolean regIdEmpty = CryptoUtil.isNullOrEmpty(registrationId);
            boolean authCodeEmpty = CryptoUtil.isNullOrEmpty(authorizationCode);
            boolean passEmpty = CryptoUtil.isNullOrEmpty(activationPassword);
            // A field counts as missing only when it is both required and empty. For example, with
            // the authorization code required and the message carrying an empty one,
            // authCodeMissing is true and the activation message is shown; a field that is not
            // required is null but never missing.
            boolean regIdMissing = regIdEmpty && requireRegistrationId;
            boolean authCodeMissing = authCodeEmpty && requireAuthorizationCode;
            boolean passMissing = passEmpty && requirePassword;

            // These three are passed to setValue even when null, while the user id below is stored
            // only when non-empty, so a message without a user id leaves any stored user id
            // untouched.
            ContextDataManager.setValue(registrationId, ContextDataManager.Type.REGISTRATION_ID, ContextDataManager.Origin.SCANNER);
            ContextDataManager.setValue(authorizationCode, ContextDataManager.Type.AUTHORIZATION_CODE, ContextDataManager.Origin.SCANNER);
            ContextDataManager.setValue(activationPassword, ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.SCANNER);

            if (!CryptoUtil.isNullOrEmpty(userId)) {
                ContextDataManager.setValue(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SCANNER);
            }

            if (regIdMissing || authCodeMissing || passMissing) {
                // The last three arguments are null here, whereas activateWith passes along the
                // values it already has.
                session.setEnvelope(MessageFactory.createActivationMessage(activation, regIdMissing, authCodeMissing, passMissing, null, null, null));
            }
            else {
                // validateInputs runs before the task is created, so an exception from it stops
                // the server request from starting.
                validateInputs(registrationId, authorizationCode, activationPassword);

                BackgroundTask task = new ServerActivationTask(session, registrationId, authorizationCode, activationPassword);
                String progressMsg = activation.getLabel("GetActivationDataWaitMessage").getText();

                // The progress text comes from the profile's GetActivationDataWaitMessage label,
                // and the same key is passed as the last argument.
                task.execute(ServerActivationTask.class.getName(), progressMsg, "GetActivationDataWaitMessage");
            }
        }
    }

    /**
     * Option 0 leaves through navigateDefault. Otherwise each of the four values is taken from its
     * label when non-empty and stored with UI origin, or, when the label is empty, read back from
     * ContextDataManager without naming an origin. The three server credentials are then validated
     * and sent through a ServerActivationTask.
     */
    private void handleRegistrationStep(int option) throws ControllerException {
        if (option == 0) {
            navigateDefault();
        }
        else {
            StandardActivation activation = ((StandardActivationEntry) ((ActivationHandler) AppController.getInstance().getCurrentHandler()).currentProfile).getActivationData();
            String registrationId = session.getLabel(7);
            String authorizationCode = session.getLabel(6);
            String activationPassword = session.getLabel(5);
            String userId = session.getLabel(4);

            // For example, if label 7 is empty and a registration id was stored earlier from a
            // scanned credential message, that stored value is used and nothing new is written.
            if (CryptoUtil.isNullOrEmpty(registrationId)) {
                registrationId = (String) ContextDataManager.get(ContextDataManager.Type.REGISTRATION_ID);
            }
            else {
                ContextDataManager.setValue(registrationId, ContextDataManager.Type.REGISTRATION_ID,
                        ContextDataManager.Origin.UI);
            }

            if (CryptoUtil.isNullOrEmpty(authorizationCode)) {
                authorizationCode = (String) ContextDataManager.get(ContextDataManager.Type.AUTHORIZATION_CODE);
            }
            else {
                ContextDataManager.setValue(authorizationCode,
                        ContextDataManager.Type.AUTHORIZATION_CODE, ContextDataManager.Origin.UI);
            }

            if (CryptoUtil.isNullOrEmpty(activationPassword)) {
                activationPassword = (String) ContextDataManager.get(ContextDataManager.Type.ACTIVATION_PASSWORD);
            }
            else {
                ContextDataManager.setValue(activationPassword,
                        ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.UI);
            }

            if (CryptoUtil.isNullOrEmpty(userId)) {
                userId = (String) ContextDataManager.get(ContextDataManager.Type.USER_ID);
            }
            else {
                ContextDataManager.setValue(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.UI);
            }

            validateInputs(registrationId, authorizationCode, activationPassword);

            BackgroundTask task = new ServerActivationTask(session, registrationId,
                    authorizationCode, activationPassword);
            String progressMessage = activation.getLabel("GetActivationDataWaitMessage").getText();

            task.execute(ServerActivationTask.class.getName(), progressMessage,
                    "GetActivationDataWaitMessage");
        }
    }

    /**
     * Option 0 asks for a user id only when SessionRules makes it mandatory and no SERVER-origin
     * user id is stored; the prompt gets the UI user id, the FAD readiness and length, and true
     * for its last flag. Otherwise option 0 continues through navigateDefault, and any other
     * option submits the full activation data.
     */
    private void handleFullActivationDataStep(int option) throws ControllerException {
        try {
            if (option == 0) {
                if (SessionRules.isUserIdMandatory() && ContextDataManager.get(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SERVER) == null) {
                    String fadString = (String) ContextDataManager.get(ContextDataManager.Type.FULL_ACTIVATION_DATA);
                    FadParser fad = new FadParser(fadString);
                    String userId = (String) ContextDataManager.get(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.UI);

                    session.setEnvelope(MessageFactory.createPromptMessage((StandardActivationEntry) currentProfile, userId, fad.isReady(), fad.getLength(), true));
                }
                else {
                    navigateDefault();
                }
            }
            else {
                submitFullActivation();
            }
        }
        catch (FadParseException e) {
            StandardActivation form = ((StandardActivationEntry) currentProfile).getActivationData();

            // The parser's error code is wrapped in an EncryptedOutput so buildErrorFromResult can
            // map it to the form's error text, and the parse exception is kept as the cause.
            throw new ControllerException(DigipassAuthManager.buildErrorFromResult(form, new EncryptedOutput(e.errorCode), 0), e);
        }
    }

    /**
     * Option 0 leaves through navigateDefault. Otherwise the stored FAD is parsed first. When it
     * is ready and the password input is split, the user id from label 4 is checked and stored and
     * the server message is shown, which leaves submission for a later step. In every other case
     * the full activation is submitted at once.
     */
    private void handleUserIdStep(int option) throws ControllerException {
        if (option == 0) {
            navigateDefault();
        }
        else {
            StandardActivation activation = ((StandardActivationEntry) currentProfile).getActivationData();
            ExtraActivationData extraData = ((StandardActivationEntry) currentProfile).getExtraActivationData();

            try {
                String fullActivationData = (String) ContextDataManager.get(ContextDataManager.Type.FULL_ACTIVATION_DATA);
                FadParser fad = new FadParser(fullActivationData);

                if (fad.isReady() && SessionRules.isSplitPasswordInput()) {
                    String userId = session.getLabel(4);
                    boolean isAlternate = SessionRules.isUserIdMandatory();
                    boolean empty = CryptoUtil.isNullOrEmpty(userId);

                    // An empty user id is refused only when SessionRules makes it mandatory. When
                    // it is optional, the empty value is still stored with UI origin and passed to
                    // the message.
                    if (empty && isAlternate) {
                        throw new ControllerException("UserIdentifierEmpty", extraData.getError("UserIdentifierEmpty").getText());
                    }

                    ContextDataManager.setValue(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.UI);
                    session.setEnvelope(MessageFactory.createServerMessage(extraData, userId, fad.isReady(), fad.getLength()));
                }
                else {
                    submitFullActivation();
                }
            }
            catch (FadParseException e) {
                throw new ControllerException(DigipassAuthManager.buildErrorFromResult(activation, new EncryptedOutput(e.errorCode), 0), e);
            }
        }
    }

    /**
     * All six values are read before the option is checked, but only the option-0 message uses
     * them. Option 0 goes straight to navigateDefault when no activation password, unscanned user
     * id or ERC is needed, and otherwise shows the full message. Any other option collects manual
     * input and activates.
     */
    private void handleCredentialStep(int option) throws ControllerException {
        String serialNumber = (String) ContextDataManager.get(ContextDataManager.Type.SERIAL_NUMBER, ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER);
        String userId = (String) ContextDataManager.get(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER);
        String activationCode = (String) ContextDataManager.get(ContextDataManager.Type.ACTIVATION_CODE, ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER);
        String erc = (String) ContextDataManager.get(ContextDataManager.Type.ERC, ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER);
        String challenge = (String) ContextDataManager.get(ContextDataManager.Type.CHALLENGE, ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER);
        String activationPassword = (String) ContextDataManager.get(ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER);

        if (option == 0) {
            ActivationFlow flow = AppContext.getInstance().getActivationFlow();
            StandardActivation activation = ((StandardActivationEntry) ((ActivationHandler) AppController.getInstance().getCurrentHandler()).currentProfile).getActivationData();
            boolean hasScannedUserId = ContextDataManager.get(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SCANNER) != null;
            boolean requireServerData = activation.isUseActivationPassword();
            // A scanned user id removes the need to ask: with the flow using user ids and a
            // SCANNER-origin user id stored, requireUserId is false, so the user id alone does not
            // force the full message.
            boolean requireUserId = flow.isUseUserIdentifier() && !hasScannedUserId;
            boolean requireExtraData = activation.getOfflineActivationData().isUseErc();

            if (!requireServerData && !requireUserId && !requireExtraData) {
                navigateDefault();
            }
            else {
                session.setEnvelope(MessageFactory.createFullMessage((StandardActivationEntry) currentProfile, serialNumber, activationCode, activationPassword, userId, erc, challenge, hasScannedUserId));
            }
        }
        else {
            collectManualInput();
        }
    }

    /**
     * Option 0 leaves through navigateDefault. With split password input and a ready crypto, the
     * entered values are stored and the user message is shown so the password is asked for later;
     * otherwise collectManualInput reads the labels and activates at once.
     */
    private void handleScannerStep(int option) throws ControllerException {
        if (option == 0) {
            navigateDefault();
        }
        else {
            boolean hasSecondaryCode = SessionRules.isSplitPasswordInput() && AbstractStorageManager.getActiveCryptoInfo().isReady();

            if (hasSecondaryCode) {
                String serial = session.getLabel(9);
                String identifier = session.getLabel(4);
                String code = session.getLabel(3);
                String erc = session.getLabel(8);
                String challenge = session.getLabel(11);
                String activationPassword = session.getLabel(5);

                if (!CryptoUtil.isNullOrEmpty(erc)) {
                    erc = erc.toUpperCase();
                }

                ExtraActivationData extra = ((StandardActivationEntry) currentProfile).getExtraActivationData();
                boolean required = SessionRules.isUserIdMandatory();

                // The mandatory user id is checked before anything is stored, so a refusal leaves
                // ContextDataManager as it was.
                if (CryptoUtil.isNullOrEmpty(identifier) && required) {
                    throw new ControllerException("UserIdentifierEmpty", extra.getError("UserIdentifierEmpty").getText());
                }

                // Empty labels are skipped, so whatever was stored earlier for that type, for
                // example from a scan, stays in place.
                if (!CryptoUtil.isNullOrEmpty(serial)) {
                    ContextDataManager.setValue(serial, ContextDataManager.Type.SERIAL_NUMBER, ContextDataManager.Origin.UI);
                }

                if (!CryptoUtil.isNullOrEmpty(identifier)) {
                    ContextDataManager.setValue(identifier, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.UI);
                }

                if (!CryptoUtil.isNullOrEmpty(code)) {
                    ContextDataManager.setValue(code, ContextDataManager.Type.ACTIVATION_CODE, ContextDataManager.Origin.UI);
                }

                if (!CryptoUtil.isNullOrEmpty(erc)) {
                    ContextDataManager.setValue(erc, ContextDataManager.Type.ERC, ContextDataManager.Origin.UI);
                }

                if (!CryptoUtil.isNullOrEmpty(challenge)) {
                    ContextDataManager.setValue(challenge, ContextDataManager.Type.CHALLENGE, ContextDataManager.Origin.UI);
                }

                if (!CryptoUtil.isNullOrEmpty(activationPassword)) {
                    ContextDataManager.setValue(activationPassword, ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.UI);
                }

                session.setEnvelope(MessageFactory.createUserMessage((StandardActivationEntry) currentProfile));
            }
            else {
                collectManualInput();
            }
        }
    }

    /**
     * Option 0 leaves through navigateDefault. Otherwise label 12 is parsed as a QR code, with
     * label 15 read as an integer. The result is validated, all six values are stored with SCANNER
     * origin, and one of three follow-ups is chosen.
     */
    private void handleQrCodeStep(int option) throws ControllerException {
        if (option == 0) {
            navigateDefault();
        }
        else {
            StandardActivation activation = ((StandardActivationEntry) currentProfile).getActivationData();
            Hashtable<String, String> results = XmlResponseParser.parseQrCode(session.getLabel(12), Integer.parseInt(session.getLabel(15)), activation, true);

            validateScannedData(results);

            String serial = results.get("SN");
            String code = results.get("AC");
            String activationPassword = results.get("ACTIVATION_PASSWORD");
            String identifier = results.get("USERID");
            String erc = results.get("ERC");
            String challenge = results.get("CHALLENGE");

            // Storing happens only after validateScannedData returned, so a refused image writes
            // nothing. A key absent from the result gives null here, and that null is passed to
            // setValue.
            ContextDataManager.setValue(serial, ContextDataManager.Type.SERIAL_NUMBER, ContextDataManager.Origin.SCANNER);
            ContextDataManager.setValue(code, ContextDataManager.Type.ACTIVATION_CODE, ContextDataManager.Origin.SCANNER);
            ContextDataManager.setValue(activationPassword, ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.SCANNER);
            ContextDataManager.setValue(identifier, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SCANNER);
            ContextDataManager.setValue(erc, ContextDataManager.Type.ERC, ContextDataManager.Origin.SCANNER);
            ContextDataManager.setValue(challenge, ContextDataManager.Type.CHALLENGE, ContextDataManager.Origin.SCANNER);

            FadParser activeCrypto = AbstractStorageManager.getActiveCryptoInfo();
            // Both shortcuts need no activation password, no ERC, and either a scanned user id or
            // an optional one. With a ready crypto and split input, the user message is shown so
            // the password is asked for later. With a crypto that is not ready, the labels are
            // read and the activation runs at once. Any other case, such as a configuration
            // requiring an ERC, shows the full message.
            boolean profileReady = activeCrypto.isReady() && SessionRules.isSplitPasswordInput() && !activation.isUseActivationPassword() && (results.containsKey("USERID") || !SessionRules.isUserIdMandatory()) && !activation.getOfflineActivationData().isUseErc();

            if (profileReady) {
                session.setEnvelope(MessageFactory.createUserMessage((StandardActivationEntry) currentProfile));
            }
            else if (!activeCrypto.isReady() && !activation.isUseActivationPassword() && (results.containsKey("USERID") || !SessionRules.isUserIdMandatory()) && !activation.getOfflineActivationData().isUseErc()) {
                collectManualInput();
            }
            else {
                // The last argument is true only when the scan supplied a non-empty user id.
                session.setEnvelope(MessageFactory.createFullMessage((StandardActivationEntry) currentProfile, serial, code, activationPassword, identifier, erc, challenge, !CryptoUtil.isNullOrEmpty(identifier)));
            }
        }
    }

    /**
     * The activation with the code runs first, and proceed() runs only if
     * activateWithActivationCode returned without throwing.
     */
    private void submitActivation(String serialNumber, String password, String passwordConfirmation, String userId, String activationCode, String erc, String challenge) throws ControllerException {
        ActivationProcessHelper.activateWithActivationCode(serialNumber, password, passwordConfirmation, userId, activationCode, erc, challenge);

        proceed();
    }

    /**
     * For each field, a non-empty label wins and is stored with UI origin, while an empty label
     * falls back to the SCANNER-origin value only, not to a UI or SERVER one. The password and
     * confirmation come only from labels 2 and 14. The resolved values go to activateWithPassword,
     * and proceed() runs after it.
     */
    private void collectManualInput() throws ControllerException {
        String serial = session.getLabel(9);
        String code = session.getLabel(3);
        String activationPassword = session.getLabel(5);
        String identifier = session.getLabel(4);
        String enteredErc = session.getLabel(8);
        String challenge = session.getLabel(11);
        String password = session.getLabel(2);
        String passwordConfirmation = session.getLabel(14);

        if (!CryptoUtil.isNullOrEmpty(serial)) {
            ContextDataManager.setValue(serial, ContextDataManager.Type.SERIAL_NUMBER, ContextDataManager.Origin.UI);
        }
        else {
            serial = (String) ContextDataManager.get(ContextDataManager.Type.SERIAL_NUMBER, ContextDataManager.Origin.SCANNER);
        }

        if (!CryptoUtil.isNullOrEmpty(code)) {
            ContextDataManager.setValue(code, ContextDataManager.Type.ACTIVATION_CODE, ContextDataManager.Origin.UI);
        }
        else {
            code = (String) ContextDataManager.get(ContextDataManager.Type.ACTIVATION_CODE, ContextDataManager.Origin.SCANNER);
        }

        if (!CryptoUtil.isNullOrEmpty(activationPassword)) {
            ContextDataManager.setValue(activationPassword, ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.UI);
        }
        else {
            activationPassword = (String) ContextDataManager.get(ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.SCANNER);
        }

        if (!CryptoUtil.isNullOrEmpty(identifier)) {
            ContextDataManager.setValue(identifier, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.UI);
        }
        else {
            identifier = (String) ContextDataManager.get(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SCANNER);
        }

        String erc;

        // A typed ERC is upper-cased before it is stored, so the stored UI value and the submitted
        // value match; a scanned ERC is used exactly as stored.
        if (!CryptoUtil.isNullOrEmpty(enteredErc)) {
            erc = enteredErc.toUpperCase();
            ContextDataManager.setValue(erc, ContextDataManager.Type.ERC, ContextDataManager.Origin.UI);
        }
        else {
            erc = (String) ContextDataManager.get(ContextDataManager.Type.ERC, ContextDataManager.Origin.SCANNER);
        }

        if (!CryptoUtil.isNullOrEmpty(challenge)) {
            ContextDataManager.setValue(challenge, ContextDataManager.Type.CHALLENGE, ContextDataManager.Origin.UI);
        }
        else {
            challenge = (String) ContextDataManager.get(ContextDataManager.Type.CHALLENGE, ContextDataManager.Origin.SCANNER);
        }

        ActivationProcessHelper.activateWithPassword(serial, code, activationPassword, identifier, erc, challenge, password, passwordConfirmation);

        proceed();
    }

    /**
     * Chooses in a fixed order. When SessionRules reports multiple remaining, the store is cleared
     * and the finish message is set. Otherwise a pending active crypto resets this handler and
     * AppController's cache. Otherwise activateDevice runs. The null test on the active crypto
     * guards only the pending branch, so a missing crypto falls through to activateDevice.
     */
    protected void navigateDefault() throws ControllerException {
        FadParser activeCrypto = AbstractStorageManager.getActiveCryptoInfo();

        if (SessionRules.hasMultipleRemaining()) {
            ContextDataManager.clear();
            session.setEnvelope(MessageFactory.createFinishMessage());
        }
        else if (activeCrypto != null && activeCrypto.isPending()) {
            reset();
            AppController.getInstance().resetCache();
        }
        else {
            activateDevice();
        }
    }

    /**
     * The user id from label 4 wins, and when it is empty the SERVER-origin user id is used. The
     * FAD and ERC are read without naming an origin. handleFullActivationDataStep and
     * handleUserIdStep call this method, and proceed() runs only after the chosen registration or
     * activation call returns.
     */
    public void submitFullActivation() throws ControllerException {
        String enteredUserId = session.getLabel(4);
        String password = session.getLabel(2);
        String passwordConfirmation = session.getLabel(14);
        String identifier = CryptoUtil.isNullOrEmpty(enteredUserId)
                ? (String) ContextDataManager.get(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SERVER) : enteredUserId;

        String fad = (String) ContextDataManager.get(ContextDataManager.Type.FULL_ACTIVATION_DATA);
        String erc = (String) ContextDataManager.get(ContextDataManager.Type.ERC);

        // The unlock-pending state chooses ZALTENOR registration, which uses the stored server nonce
        // and initial vector. Otherwise the full activation data is activated with the stored
        // activation password and client nonce.
        if (SessionRules.isUnlockPending()) {
            ZaltenorActivation.registerAuthenticator(password,
                    passwordConfirmation,
                    identifier,
                    fad,
                    erc,
                    (String) ContextDataManager.get(ContextDataManager.Type.ZALTENOR_ENCRYPTED_SERVER_NONCE),
                    (String) ContextDataManager.get(ContextDataManager.Type.ZALTENOR_CLIENT_INITIAL_VECTOR));
        }
        else {
            ActivationProcessHelper.activateWithFadData(password,
                    passwordConfirmation,
                    identifier,
                    fad,
                    erc,
                    (String) ContextDataManager.get(ContextDataManager.Type.ACTIVATION_PASSWORD),
                    (String) ContextDataManager.get(ContextDataManager.Type.CLIENT_NONCE));
        }

        proceed();
    }

    /**
     * Sends the same serial message that handleSerialNumberStep builds for option 0, but from
     * values supplied by the caller instead of stored ones. prepareSession runs before the
     * envelope is set.
     */
    public void continueWithCredentials(String serialNumber, String activationCode, String erc, String userId, String challenge) throws ControllerException {
        prepareSession();
        session.setEnvelope(MessageFactory.createSerialMessage((StandardActivationEntry) currentProfile, serialNumber, activationCode, erc, userId, challenge));
    }

    /**
     * Checks the branches in order and acts on the first that matches. The started and
     * identifierRequired flag tests come before the step-count tests, and the busy and fallback
     * tests come last. Any ControllerException raised along the way becomes an error dialog
     * instead of reaching the caller.
     */
    @Override
    public void onCancel() {
        try {
            StandardActivationEntry activation = (StandardActivationEntry) currentProfile;

            // A cancel during a started local activation records that biometrics were asked about
            // but not used, saves storage, and moves on through proceed().
            if (started && !serverActivation) {
                AppController.getInstance().getCurrentActivation().setBiometricUsed(false);
                AppController.getInstance().getCurrentActivation().setBiometricAsked(true);

                AbstractStorageManager.getInstance().save();

                proceed();
            }
            else if (identifierRequired) {
                AppController.getInstance().setSession(session);
                AppController.getInstance().finishActivation();
                identifierRequired = false;
            }
            else if (session.getCount() == 11) {
                ContextDataManager.clear();
                session.setEnvelope(MessageFactory.createStartMessage(activation));
            }
            else if (session.getCount() == 29 && !serverActivation) {
                StandardActivation activationNet = activation.getActivationData();
                String fad;
                FadParser fadParser;

                try {
                    fad = (String) ContextDataManager.get(ContextDataManager.Type.FULL_ACTIVATION_DATA);
                    fadParser = new FadParser(fad);
                }
                catch (FadParseException e) {
                    throw new ControllerException(DigipassAuthManager.buildErrorFromResult(activationNet, new EncryptedOutput(e.errorCode), 0), e);
                }

                // The cancel path for this step acts only while ready is false. The password steps
                // clear ready before validating and set it only when the password is refused, so a
                // cancel that arrives after a refused password does nothing here.
                if (!ready) {
                    String clientUserId = (String) ContextDataManager
                            .get(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.UI);
                    String serverUserId = (String) ContextDataManager.get(ContextDataManager.Type.USER_ID,
                            ContextDataManager.Origin.SERVER);
                    String scannerUserId = (String) ContextDataManager.get(ContextDataManager.Type.USER_ID,
                            ContextDataManager.Origin.SCANNER);
                    // The user id prompt appears only when a user id is mandatory and neither the
                    // server nor a scan supplied one. Otherwise the dialog message is shown if
                    // manual input is still required, and if not, the flow continues through
                    // navigateDefault.
                    boolean showUserIdPrompt = SessionRules.isUserIdMandatory()
                            && serverUserId == null
                            && scannerUserId == null;

                    if (showUserIdPrompt) {
                        session.setEnvelope(MessageFactory.createPromptMessage(activation, clientUserId,
                                fadParser.isReady(), fadParser.getLength(), showUserIdPrompt));
                    }
                    else if (SessionRules.isManualInputRequired(true)) {
                        session.setEnvelope(MessageFactory.createDialogMessage(activationNet));
                    }
                    else {
                        navigateDefault();
                    }
                }
            }
            else if (session.getCount() == 28 && !serverActivation) {
                if (!ready) {
                    handleSerialNumberStep(0);
                }
            }
            else if (session.getCount() == 16 && !serverActivation) {
                ContextDataManager.clear();
                session.setEnvelope(MessageFactory.createWaitingMessage(activation));
            }
            else if (started && !AppController.getInstance().busy) {
                boolean valid = activation.getPostActivation().getOnlinePostActivation().isDestroyOnFailure();
                boolean finished = AppController.getInstance().getCurrentActivation().isPostActivationDone();

                if (valid && !finished) {
                    AbstractStorageManager.getInstance().getData().getItems().remove(AppController.getInstance().getCurrentActivation());
                    AbstractStorageManager.getInstance().save();
                    AppController.getInstance().setCurrentActivation(null);

                    onStart();
                }
                else {
                    reset();
                    AppController.getInstance().refresh();
                }
            }
            else if (session.getCount() != 9 && session.getCount() != 15 && !SessionRules.isManualInputRequired(true)
                    && !SessionRules.hasMultipleRemaining() && !AppController.getInstance().busy) {
                activateDevice();
            }
            else {
                super.onCancel();
            }
        }
        catch (ControllerException e) {
            session.setCallback(PopupFactory.createErrorDialog(e));
        }
    }

    @Override
    protected HttpRequest createActivationRequest(String otp, String challenge) {
        // The request uses the stored ZALTENOR initial vector and encrypted server nonce, together
        // with the current activation's force-new-session setting.
        return ActivationProcessHelper.createChallengeRequest(otp, challenge, (String) ContextDataManager.get(ContextDataManager.Type.ZALTENOR_CLIENT_INITIAL_VECTOR), (String) ContextDataManager.get(ContextDataManager.Type.ZALTENOR_ENCRYPTED_SERVER_NONCE), forceNewSession);
    }

    @Override
    protected void onOptionSelected(int optionChosen) {
        try {
            switch (session.getCount()) {
                case 15:
                    handleScannerStep(optionChosen);
                    break;

                case 16:
                    handleQrCodeStep(optionChosen);
                    break;

                case 21:
                    handleSelection(optionChosen);
                    break;

                case 9:
                    handleManualEntryStep(optionChosen);
                    break;

                case 10:
                    handleRegistrationStep(optionChosen);
                    break;

                case 11:
                    handleActivationDataStep(optionChosen);
                    break;

                case 12:
                    handleUserIdStep(optionChosen);
                    break;

                case 28:
                    handleSerialNumberStep(optionChosen);
                    break;

                case 29:
                    handleFullActivationDataStep(optionChosen);
                    break;

                case 30:
                    handleCredentialStep(optionChosen);
                    break;

                case 41:
                    navigateDefault();
                    break;

                default:
                    break;
            }
        }
        catch (ControllerException e) {
            if ("CameraPermissionRequired".equals(e.getCode())) {
                session.setCallback(PopupFactory.createErrorDialogWithOption(e, true));
            }
            else {
                session.setCallback(PopupFactory.createErrorDialog(e));
            }
        }
    }

    @Override
    protected String[] buildActivationData() throws ControllerException {
        String challenge;

        if (SessionRules.isSecureStateAllowed()) {
            String password = session.getLabel(2);

            challenge = session.getLabel(11);

            // An empty challenge label falls back to the stored challenge, with the SERVER, UI and
            // SCANNER origins passed to ContextDataManager.get in that order.
            if (CryptoUtil.isNullOrEmpty(challenge)) {
                challenge = (String) ContextDataManager.get(ContextDataManager.Type.CHALLENGE,
                        ContextDataManager.Origin.SERVER, ContextDataManager.Origin.UI,
                        ContextDataManager.Origin.SCANNER);
            }

            return new String[]{
                    DigipassAuthManager.generateOtp(password, challenge),
                    null
            };
        }

        return super.buildActivationData();
    }

    @Override
    public void activateWith(String registrationId, String authorizationCode, String activationPassword, String userId) throws ControllerException {
        prepareSession();

        StandardActivation activation = ((StandardActivationEntry) currentProfile).getActivationData();
        boolean requireRegistrationId = activation.getOnlineActivationData().isUseRegistrationIdentifier();
        boolean requireAuthorizationCode = activation.getOnlineActivationData().isUseAuthorizationCode();
        boolean requireRegistrationPassword = activation.isUseActivationPassword();
        boolean registrationIdEmpty = CryptoUtil.isNullOrEmpty(registrationId);
        boolean codeEmpty = CryptoUtil.isNullOrEmpty(authorizationCode);
        boolean passEmpty = CryptoUtil.isNullOrEmpty(activationPassword);
        boolean userIdEmpty = CryptoUtil.isNullOrEmpty(userId);
        boolean registrationIdMissing = registrationIdEmpty && requireRegistrationId;
        boolean authCodeMissing = codeEmpty && requireAuthorizationCode;
        boolean passwordMissing = passEmpty && requireRegistrationPassword;

        if (!registrationIdEmpty) {
            ContextDataManager.setValue(registrationId, ContextDataManager.Type.REGISTRATION_ID, ContextDataManager.Origin.AUTOLAUNCH);
        }

        if (!codeEmpty) {
            ContextDataManager.setValue(authorizationCode, ContextDataManager.Type.AUTHORIZATION_CODE, ContextDataManager.Origin.AUTOLAUNCH);
        }

        if (!passEmpty) {
            ContextDataManager.setValue(activationPassword, ContextDataManager.Type.ACTIVATION_PASSWORD, ContextDataManager.Origin.AUTOLAUNCH);
        }

        if (!userIdEmpty) {
            ContextDataManager.setValue(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.AUTOLAUNCH);
        }

        // For example, with only the registration id required and a non-empty one given, the task
        // starts even if the code and password are empty, because neither of them is required.
        if (!registrationIdMissing && !authCodeMissing && !passwordMissing) {
            BackgroundTask task = new ServerActivationTask(session, registrationId, authorizationCode, activationPassword);
            String progressMessage = activation.getLabel("GetActivationDataWaitMessage").getText();

            task.execute(ServerActivationTask.class.getName(), progressMessage, "GetActivationDataWaitMessage");
        }
        else {
            session.setEnvelope(MessageFactory.createActivationMessage(activation, registrationIdMissing, authCodeMissing, passwordMissing, registrationId, authorizationCode, activationPassword));
        }
    }

    @Override
    public void runActivation() {
        // Nothing to run.
    }

    @Override
    protected void activateLocal() {
        updateSessionStatus();

        StandardActivationEntry activation = (StandardActivationEntry) currentProfile;
        StandardActivation activationNet = activation.getActivationData();

        if (activationNet.isOnline()) {
            if (SessionRules.isManualInputRequired(true)) {
                if (activationNet.getOnlineActivationData().getInputType() == 1) {
                    session.setEnvelope(MessageFactory.createStartMessage(activation));
                }
                else {
                    session.setEnvelope(MessageFactory.createDialogMessage(activationNet));
                }
            }
            else {
                BackgroundTask task = new ServerActivationTask(session, null, null, null);
                String progressMessage = activationNet.getLabel("GetActivationDataWaitMessage").getText();

                task.execute(ServerActivationTask.class.getName(), progressMessage, "GetActivationDataWaitMessage");
            }
        }
        else {
            if (activationNet.getOfflineActivationData().getInputType() == 0) {
                session.setEnvelope(MessageFactory.createDefaultMessage(activation));
            }
            else if (AppController.getInstance().hasCamera()) {
                session.setEnvelope(MessageFactory.createWaitingMessage(activation));
            }
            else {
                session.setEnvelope(MessageFactory.createFullMessage(activation, null, null, null, null, null, null, false));
            }
        }
    }

}
