/*
 * Drives a multi-device activation on one session. Screen callbacks arrive in onOptionSelected,
 * onCancel and onFingerprintResult, each of which routes by session.getCount() to a handler. A
 * handler reads session labels, fills gaps from values stashed in ContextDataManager, and then
 * shows an input screen, starts a ChallengeVerificationTask or InstanceActivationTask, or calls
 * AuthenticationHelper.activate followed by proceed. Shared state is the inherited currentProfile
 * (cast to MultiDeviceActivation to reach its forms), the ContextDataManager entries carried
 * between screens, and the current TransactionData held by AppController and saved through
 * AbstractStorageManager. The callback entry points turn any ControllerException into an error
 * dialog instead of letting it propagate.
 */
package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.CancelledException;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Origin;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Type;
import com.cyvevex.dp4mobile.common.managers.DialogManager;
import com.cyvevex.dp4mobile.common.managers.DigipassAuthManager;
import com.cyvevex.dp4mobile.common.managers.activation.ActivationHelper;
import com.cyvevex.dp4mobile.common.managers.activation.AuthenticationHelper;
import com.cyvevex.dp4mobile.common.managers.task.BackgroundTask;
import com.cyvevex.dp4mobile.common.managers.task.ChallengeVerificationTask;
import com.cyvevex.dp4mobile.common.managers.task.InstanceActivationTask;
import com.cyvevex.dp4mobile.common.models.activation.ActivationFlow;
import com.cyvevex.dp4mobile.common.models.activation.ExtraActivationData;
import com.cyvevex.dp4mobile.common.models.activation.InstanceActivation;
import com.cyvevex.dp4mobile.common.models.activation.LicenseActivation;
import com.cyvevex.dp4mobile.common.models.activation.MultiDeviceActivation;
import com.cyvevex.dp4mobile.common.models.activation.PostActivation;
import com.cyvevex.dp4mobile.common.models.action.SecureTransaction;
import com.cyvevex.dp4mobile.common.models.config.form.Form;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionData;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionState;
import com.cyvevex.dp4mobile.common.models.view.MessageFactory;
import com.cyvevex.dp4mobile.common.models.view.PopupFactory;
import com.cyvevex.dp4mobile.common.models.view.SessionRules;
import com.cyvevex.dp4mobile.common.utils.FadParser;
import com.cyvevex.dp4mobile.common.utils.RandomBytes;
import com.cyvevex.digipass.sdk.models.ActivationInfo;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.message.exception.SecureMessagingSDKException;
import app.sdk.SdkBridge;
import app.sdk.result.DeviceInfo;
import app.sdk.result.SignedOutput;
import session.DeviceSession;
import sdk.core.messaging.reader.SecureMessage;
import sdk.core.messaging.reader.SecureMessageReader;

import java.util.List;

/**
 * Relies on ActivationHandler for session, currentProfile, device, ready, identifierRequired and
 * waitingForUser, and for proceed, prepareSession, clearSession, validateInputs and
 * updateSessionStatus; a screen's count must match the case that handles it here, or its callback
 * falls to the default branch.
 */
public class InstanceActivationController extends ActivationHandler {
    /**
     * Position in the application list, read only when a cancel arrives at count 38 to pick the
     * SecureTransaction to open; it starts at 0 and startActivation overwrites it.
     */
    private int selectedIndex;

    public InstanceActivationController(DeviceSession deviceSession) {
        super(deviceSession);
        // ready starts false, which is what lets a cancel at count 37 run the post-activation
        // cleanup in onCancel.
        ready = false;
        selectedIndex = 0;
    }

    /**
     * Handles the option result at count 37: result 0 abandons through resetSession; any other
     * value gathers password (label 2), challenge (label 11) and user (label 4), fills gaps from
     * ContextDataManager, then asks for the password alone or activates.
     */
    private void activateWithUserId(int result) throws ControllerException {
        //Method called when the user id is required
        if (result == 0) {
            resetSession();
        } else {
            String password = session.getLabel(2);
            String challenge = session.getLabel(11);
            String user = session.getLabel(4);
            // identifier stays null unless the password confirmation setting is on; it is then the
            // typed password itself, or label 14 when the password is not used as identifier.
            String identifier = null;
            if (AppContext.getInstance().getSettings().isPasswordConfirmation()) {
                if (SessionRules.isPasswordUsedAsIdentifier()){
                    identifier = password;
                } else {
                    identifier = session.getLabel(14);
                }
            }
            // A null challenge label falls back to the stored challenge, which includes the value
            // saved by the split-password branch below before the extra screen is shown.
            if (challenge == null) {
                //Get the challenge from DM
                challenge = (String) ContextDataManager.get(Type.CHALLENGE);
            }
            // A user ID with SERVER origin takes precedence; only when none exists is the
            // origin-less lookup used.
            if (user == null) {
                //Get the user identifier from DM
                if (ContextDataManager.get(Type.USER_ID, Origin.SERVER) != null){
                    user = (String) ContextDataManager.get(Type.USER_ID, Origin.SERVER);
                } else {
                    user = (String) ContextDataManager.get(Type.USER_ID);
                }
            }
            //Check that the identifier is filled if required
            ExtraActivationData extraData = ((MultiDeviceActivation)currentProfile).getExtraActivationData();
            PostActivation postActivation = ((MultiDeviceActivation)currentProfile).getPostActivation();
            // This check runs before the password decision, so a mandatory but empty user aborts
            // with UserIdentifierEmpty even when a password is also still missing.
            if (SessionRules.isUserIdMandatory() && CryptoUtil.isNullOrEmpty(user)) {
                throw new ControllerException("UserIdentifierEmpty", extraData.getError("UserIdentifierEmpty").getText());
            }
            //Get the activation flow
            final ActivationFlow flow = AppContext.getInstance().getActivationFlow();
            // A password is needed only when the parser requires one, none was typed, and it is
            // not read from the biometric store (blocked mode).
            boolean passwordNeeded = ActivationHelper.isPasswordRequired(AbstractStorageManager.getActiveCryptoInfo()) && password == null && !SessionRules.isBiometricUsed();
            //If the password is still missing and the flow is editable, ask for it
            if (passwordNeeded && flow.isSplitPasswordInput()) {
                if (!CryptoUtil.isNullOrEmpty(challenge)) {
                    // Challenge and user are saved only when non-empty, so a later pass can
                    // recover them through the null fallbacks above without storing empty values
                    // over existing ones.
                    ContextDataManager.updateValue(challenge, Type.CHALLENGE);
                }
                if (!CryptoUtil.isNullOrEmpty(user)) {
                    ContextDataManager.updateValue(user, Type.USER_ID);
                }
                // Flags true, false, false request the password alone, because identifier and user
                // were already settled in this method.
                session.setEnvelope(MessageFactory.createActivationInputScreen(extraData, postActivation, true, false, false));
            } else {
                // Reached when no password is needed, one was typed, biometrics supply it, or the
                // flow does not split password input; in the last case password is passed on as
                // null.
                try {
                    //Build activation data
                    ActivationInfo activationInfo = (ActivationInfo) ContextDataManager.get(Type.INSTANCE_ACTIVATION_MESSAGE);
                    // Relies on activateInstance having stored the message under
                    // INSTANCE_ACTIVATION_MESSAGE before this count was reached.
                    AuthenticationHelper.activate((MultiDeviceActivation) currentProfile, activationInfo, password, identifier, user);
                    //Start the activation
                    proceed();
                } catch (CancelledException e) {
                    // A cancellation raised during activation goes through the same onCancel as a
                    // user cancel, so it is handled by the current count rather than shown as an
                    // error.
                    onCancel();
                }
            }
        }
    }

    /**
     * Handles count 36: label 12 is decoded through SdkBridge. An accepted message goes to
     * activateInstance with no identifier, so needIdentifier there depends only on
     * SessionRules.isIdentifierRequired.
     */
    private void processMultiDeviceImage(int result) throws ControllerException {
        if (result == 0) {
            resetSession();
        } else {
            //Get the scanned image
            String image = session.getLabel(12);
            //Decode and check the image
            DeviceInfo deviceInfo = SdkBridge.getDeviceInfo(image);
            // A non-zero return code becomes an error built against the instance activation form
            // with flag 1; processInstanceImage uses the license form and flag 0 instead.
            if (deviceInfo.getReturnCode() != 0) {
                InstanceActivation instanceActivation = ((MultiDeviceActivation) currentProfile).getInstanceActivation();
                throw new ControllerException(DigipassAuthManager.buildErrorFromCode(instanceActivation, deviceInfo.getReturnCode(), (byte) 1));
            }
            // Only an activation info whose subType is 1 is accepted as a multi-device instance
            // message.
            if (deviceInfo.getActivationInfo().subType != 1) {
                // Although typed as Form, this is the instance activation form, so the error text
                // comes from it.
                Form license = ((MultiDeviceActivation) currentProfile).getInstanceActivation();
                throw new ControllerException("MultiDeviceInstanceActivationMessageImageNotValid", license.getError("MultiDeviceInstanceActivationMessageImageNotValid").getText());
            }
            //Start the activation
            activateInstance(deviceInfo.getActivationInfo(), null);
        }
    }

    /**
     * Count 35: on confirmation only shows the summary built from the instance activation form;
     * nothing is stored or sent.
     */
    private void showRegistrationSummary(int result) throws ControllerException {
        if (result == 0) {
            resetSession();
        } else {
            session.setEnvelope(MessageFactory.createRegistrationSummary(((MultiDeviceActivation) currentProfile).getInstanceActivation()));
        }
    }

    /**
     * Count 33: parses label 12 as a secure message. Which fields are taken from it depends on the
     * license form's device options and licensed flag, plus the flow's user-identifier setting.
     */
    private void processCredentialImage(int result) throws ControllerException {
        if (result == 0) {
            resetSession();
        } else {
            //Get the scanned image
            String image = session.getLabel(12);
            //Parse the secure message
            SecureMessage secureMessage;
            // The license form is read through the AppController's current handler, not this
            // instance's currentProfile; both must hold a MultiDeviceActivation.
            LicenseActivation license = ((MultiDeviceActivation) ((ActivationHandler) AppController.getInstance().getCurrentHandler()).currentProfile).getLicenseActivation();
            try {
                secureMessage = SecureMessageReader.parse(image);
            } catch (SecureMessagingSDKException e) {
                // A SecureMessagingSDKException from parsing is reported as
                // CredentialMessageImageNotValid, using the license form's error text.
                throw new ControllerException("CredentialMessageImageNotValid", license.getError("CredentialMessageImageNotValid").getText());
            }
            //Get the part of the device that is required for the activation
            boolean rid;
            boolean ac;
            boolean psw;
            boolean uid;
            // Flag mapping: closable selects the registration ID, scrollable the authorization
            // code, licensed the activation password, and isUseUserIdentifier the user ID; an
            // unselected field is taken as null.
            rid = license.getDeviceOptions().isClosable();
            ac = license.getDeviceOptions().isScrollable();
            psw = license.isLicensed();
            uid = AppContext.getInstance().getActivationFlow().isUseUserIdentifier();

            //Get the data from the secure message based on the previous booleans
            String registrationId = rid ? secureMessage.getRegistrationId() : null;
            String authorizationCode = ac ? secureMessage.getAuthorizationCode() : null;
            String password = psw ? secureMessage.getActivationPassword() : null;
            String user = uid ? secureMessage.getUserId() : null;
            //Required data that is still missing
            boolean getChallengeNeedRegistrationId = rid && CryptoUtil.isNullOrEmpty(registrationId);
            // A field counts as missing only when its flag asks for it and the message left it
            // null or empty. For example, rid true with an empty registration ID and the other
            // fields satisfied sets only the first flag, and the input screen asks just for that
            // field.
            boolean getChallengeNeedAuthCode = ac && CryptoUtil.isNullOrEmpty(authorizationCode);
            boolean getChallengeNeedPassword = psw && CryptoUtil.isNullOrEmpty(password);
            // The three values are stored with SCANNER origin whatever their content, so
            // startLicenseActivation can fall back to them; the user ID is stored only when
            // non-empty.
            ContextDataManager.setValue(registrationId, Type.REGISTRATION_ID, Origin.SCANNER);
            ContextDataManager.setValue(authorizationCode, Type.AUTHORIZATION_CODE, Origin.SCANNER);
            ContextDataManager.setValue(password, Type.ACTIVATION_PASSWORD, Origin.SCANNER);
            if (!CryptoUtil.isNullOrEmpty(user)) {
                ContextDataManager.setValue(user, Type.USER_ID, Origin.SCANNER);
            }

            //Present the popup to enter or edit the data
            if (getChallengeNeedRegistrationId || getChallengeNeedAuthCode || getChallengeNeedPassword) {
                session.setEnvelope(MessageFactory.createLicenseInputScreen(license, getChallengeNeedRegistrationId, getChallengeNeedAuthCode, getChallengeNeedPassword));
            } else { //Start the verification
                // With every required field present, the inputs are validated and then the
                // challenge task starts with the wait text from the license form.
                validateInputs(registrationId, authorizationCode, password);
                //Get the challenge
                BackgroundTask task = new ChallengeVerificationTask(session, registrationId, authorizationCode, password);
                String waitMessage = license.getLabel("GetLicenseActivationWaitMessage").getText();
                // execute receives the task class name, the wait text and its label key; the same
                // call appears in startLicenseActivation, activateWith and activateLocal.
                task.execute(ChallengeVerificationTask.class.getName(), waitMessage, "GetLicenseActivationWaitMessage");
            }
        }
    }

    /**
     * Count 32: reads registration ID (label 7), authorization code (label 6) and password (label
     * 5) from the input screen, then starts the challenge task.
     */
    private void startLicenseActivation(int result) throws ControllerException {
        if (result == 0) {
            resetSession();
        } else {
            //Get the data from the session labels
            Form license = ((MultiDeviceActivation) currentProfile).getLicenseActivation();
            String registrationId = session.getLabel(7);
            String authorizationCode = session.getLabel(6);
            String password = session.getLabel(5);

            // Fallback is per field: a typed value wins, otherwise the value stored by the scan or
            // autolaunch path is used, which may itself be null and is still passed to
            // validateInputs.
            if (CryptoUtil.isNullOrEmpty(registrationId))
                registrationId = (String) ContextDataManager.get(Type.REGISTRATION_ID);
            if (CryptoUtil.isNullOrEmpty(authorizationCode))
                authorizationCode = (String) ContextDataManager.get(Type.AUTHORIZATION_CODE);
            if (CryptoUtil.isNullOrEmpty(password))
                password = (String) ContextDataManager.get(Type.ACTIVATION_PASSWORD);

            validateInputs(registrationId, authorizationCode, password);
            BackgroundTask task = new ChallengeVerificationTask(session, registrationId, authorizationCode, password);
            String waitMessage = license.getLabel("GetLicenseActivationWaitMessage").getText();
            task.execute(ChallengeVerificationTask.class.getName(), waitMessage, "GetLicenseActivationWaitMessage");
        }
    }

    /**
     * Count 34: decodes label 12 and, on success, lets activateOrReplaceInstance apply the
     * duplicate-serial and instance-count rules.
     */
    private void processInstanceImage(int result) throws ControllerException {
        if (result == 0) {
            resetSession();
        } else {
            //Get the scanned image
            String image = session.getLabel(12);
            //Decode and check the image
            DeviceInfo deviceInfo = SdkBridge.getDeviceInfo(image);
            if (deviceInfo.getReturnCode() != 0) {
                LicenseActivation license = ((MultiDeviceActivation) currentProfile).getLicenseActivation();
                // Errors here are built against the license form with flag 0.
                throw new ControllerException(DigipassAuthManager.buildErrorFromCode(license, deviceInfo.getReturnCode(), (byte) 0));
            }
            //Activate or replace the instance
            activateOrReplaceInstance(deviceInfo.getActivationInfo());
        }
    }

    /**
     * Signs the activation info with the license form's credential. An online instance form sends
     * the signature through InstanceActivationTask; otherwise the signature is shown on a
     * signature screen for the user to finish.
     */
    private void handleActivationMessage(ActivationInfo ainfo) throws ControllerException {
        //Sign with the credential
        String signedOutput = AuthenticationHelper.sign(((MultiDeviceActivation) currentProfile).getLicenseActivation(), ainfo);
        InstanceActivation instance = ((MultiDeviceActivation) currentProfile).getInstanceActivation();
        //Send the result of the signature for the activation
        if (instance.isOnline()) {
            // The online request uses the current TransactionData's name as serial number, plus
            // the client initial vector and encrypted server nonce as currently stored in
            // ContextDataManager.
            String serialNumber = AppController.getInstance().getCurrentActivation().getName();
            String initialVector = (String) ContextDataManager.get(Type.ZALTENOR_CLIENT_INITIAL_VECTOR);
            String encryptedServerNonce = (String) ContextDataManager.get(Type.ZALTENOR_ENCRYPTED_SERVER_NONCE);
            // The task receives ainfo.name alongside the signature and the values read above, and
            // shows the instance form's wait text while it runs.
            BackgroundTask task = new InstanceActivationTask(session, ainfo.name, signedOutput, serialNumber, encryptedServerNonce, initialVector);
            String waitMessage = instance.getLabel("GetInstanceActivationWaitMessage").getText();
            task.execute(InstanceActivationTask.class.getName(), waitMessage, "GetInstanceActivationWaitMessage");
        } else {
            //Display the signature to finish the activation
            session.setEnvelope(MessageFactory.createSignatureScreen(instance, signedOutput));
        }
    }

    /**
     * Decides what activating an instance still needs. needIdentifier: an identifier is required
     * and none was passed. passwordNeeded: the crypto info requires one and biometrics are not
     * used. needUser: no stored user ID while the flow uses one.
     */
    public void activateInstance(ActivationInfo ainfo, String userIdentifier) throws ControllerException {
        //Check what information is needed for the activation
        boolean needIdentifier = SessionRules.isIdentifierRequired() && CryptoUtil.isNullOrEmpty(userIdentifier);
        boolean passwordNeeded = ActivationHelper.isPasswordRequired(AbstractStorageManager.getActiveCryptoInfo()) && !SessionRules.isBiometricUsed();
        String user;
        // As in activateWithUserId, a SERVER-origin user ID is preferred over the origin-less
        // lookup.
        if (ContextDataManager.get(Type.USER_ID, Origin.SERVER) != null){
            user = (String) ContextDataManager.get(Type.USER_ID, Origin.SERVER);
        } else {
            user = (String) ContextDataManager.get(Type.USER_ID);
        }
        boolean needUser = CryptoUtil.isNullOrEmpty(user) && AppContext.getInstance().getActivationFlow().isUseUserIdentifier();
        boolean editable = AppContext.getInstance().getActivationFlow().isSplitPasswordInput();
        //Save the activation message in the ContextDataManager
        ContextDataManager.updateValue(ainfo, Type.INSTANCE_ACTIVATION_MESSAGE);
        // ainfo has just been stored, so activateWithUserId can read it back after any input
        // screen shown below.
        ExtraActivationData extraData = ((MultiDeviceActivation) currentProfile).getExtraActivationData();
        PostActivation postActivation = ((MultiDeviceActivation) currentProfile).getPostActivation();
        //If all displayed fields are editable, let the user input all data
        if ((needIdentifier || needUser) && passwordNeeded && editable){
            // When a password and an identifier or user are both needed and the flow splits
            // password input, this first screen omits the password; activateWithUserId asks for it
            // later. Example: needUser, passwordNeeded and editable all true give flags false,
            // false, true.
            session.setEnvelope(MessageFactory.createActivationInputScreen(extraData, postActivation, false, needIdentifier, needUser));
        //Otherwise ask for whatever is still missing
        } else if (passwordNeeded || needIdentifier || needUser) {
            // Otherwise one screen asks for everything missing at once. Example: only
            // passwordNeeded true gives flags true, false, false.
            session.setEnvelope(MessageFactory.createActivationInputScreen(extraData, postActivation, passwordNeeded, needIdentifier, needUser));
        } else { //Nothing missing: start the activation
                try {
                    // Password and identifier are passed as null here because no input is needed;
                    // a CancelledException cancels the flow instead of failing it.
                    AuthenticationHelper.activate((MultiDeviceActivation) currentProfile, ainfo, null, null, user);
                    // proceed runs only after activate returns normally; a CancelledException
                    // skips it.
                    proceed();
                } catch (CancelledException e) {
                    onCancel();
                }
        }
    }

    /**
     * Routes a decoded activation message. A serial already present leads to a replace popup if
     * the flow permits replacing, or to ReplaceInstanceNotPermitted otherwise. A new serial is
     * signed through handleActivationMessage, subject to the instance-count rule.
     */
    public void activateOrReplaceInstance(ActivationInfo ainfo) throws ControllerException {
        final LicenseActivation license = ((MultiDeviceActivation) currentProfile).getLicenseActivation();
        if (ActivationHelper.isSerialDuplicate(ainfo.name)) {
            if (AppContext.getInstance().getActivationFlow().isReplaceInstance()) {
                // The message is kept under LICENSE_ACTIVATION_MESSAGE so onFingerprintResult can
                // pass it to handleActivationMessage on result 17.
                ContextDataManager.updateValue(ainfo, Type.LICENSE_ACTIVATION_MESSAGE);
                session.setConfig(PopupFactory.createReplaceInstancePopup(license));
            } else {
                throw new ControllerException("ReplaceInstanceNotPermitted", license.getError("ReplaceInstanceNotPermitted").getText());
            }
        } else {
            // Example: with multi-instance disallowed, an activated count of 0 or 1 still passes,
            // while 2 throws MultiInstanceNotPermitted.
            if (SessionRules.isMultiInstanceAllowed() || SessionRules.getActivatedCount() <= 1) {
                handleActivationMessage(ainfo);
            } else {
                throw new ControllerException("MultiInstanceNotPermitted", license.getError("MultiInstanceNotPermitted").getText());
            }
        }
    }

    /**
     * Abandons the current activation: the current TransactionData is processed, saved and cleared
     * from AppController before routing.
     */
    protected void resetSession() throws ControllerException {
        AbstractStorageManager.getInstance().getData().processItem(AppController.getInstance().getCurrentActivation());
        AbstractStorageManager.getInstance().save();
        AppController.getInstance().setCurrentActivation(null);

        boolean needLicense = SessionRules.needsLicense();
        // A fresh record is started only when a license is still needed and this is the first
        // attempt or a device is set; every other combination takes the routing branch.
        boolean isFirstAttempt = SessionRules.getActivatedCount() == 0;

        //Start over with new transaction data when a license is still needed
        if (!needLicense || !(isFirstAttempt || device != null)) {
            // Example: needsLicense false, device null, multi-device mode and count 2 open the
            // multi-device menu; the same state with count 0 falls through to session.close.
            if (device != null) {
                clearSession();
                AppController.getInstance().returnToDevice();
            } else if (SessionRules.isMultiDeviceMode() && SessionRules.getActivatedCount() > 0) {
                clearSession();
                AppController.getInstance().openMultiDeviceMenu();
            } else if (!SessionRules.isMultiDeviceMode() && SessionRules.getActivatedCount() > 0) {
                clearSession();
                AppController.getInstance().openMainMenu();
            } else {
                session.close();
            }
        } else {
            //Initialize transaction data
            device = null;
            // device is cleared before the new record is built. The record starts uninitialized
            // and takes the active password format in multi-device mode or the general one
            // otherwise; the same sequence appears in startActivation and onCancel.
            TransactionData transactionData = new TransactionData();
            transactionData.setInitialized(false);
            if (SessionRules.isMultiDeviceMode()) {
                transactionData.setPasswordFormat(SessionRules.getActivePasswordFormat());
            } else {
                transactionData.setPasswordFormat(SessionRules.getPasswordFormat());
            }
            AppController.getInstance().setCurrentActivation(transactionData);
            AbstractStorageManager.getInstance().getData().addItem(transactionData);
            AbstractStorageManager.getInstance().save();
            // The context is cleared after saving, so values scanned or typed during the abandoned
            // attempt do not carry into the start screen flow.
            ContextDataManager.clear();
            session.setEnvelope(MessageFactory.createStartScreen());
        }
    }

    //Go back to the license activation screen
    public void showLicenseActivation() throws ControllerException {
        // prepareSession runs before the screen is set, the same order activateWith uses.
        prepareSession();
        session.setEnvelope(MessageFactory.createLicenseActivationScreen(((MultiDeviceActivation) currentProfile).getLicenseActivation()));
    }

    //Store the index of the selected transaction
    public void startActivation(int index, ActivationInfo ainfo) {
        // The index is kept for a later cancel at count 38. A new uninitialized record is made
        // current and saved before ainfo is routed.
        selectedIndex = index;
        try {
            //Initialize transaction data
            TransactionData transactionData = new TransactionData();
            transactionData.setInitialized(false);
            if (SessionRules.isMultiDeviceMode()) {
                transactionData.setPasswordFormat(SessionRules.getActivePasswordFormat());
            } else {
                transactionData.setPasswordFormat(SessionRules.getPasswordFormat());
            }
            AppController.getInstance().setCurrentActivation(transactionData);
            AbstractStorageManager.getInstance().getData().addItem(transactionData);
            AbstractStorageManager.getInstance().save();
            activateOrReplaceInstance(ainfo);
        } catch (ControllerException e) {
            // Any ControllerException from the steps above becomes an error dialog instead of
            // propagating to the caller.
            session.setCallback(PopupFactory.createErrorDialog(e));
        }
    }

    /**
     * identifierRequired and waitingForUser are checked before the session count, so either flag
     * overrides the count-based handling.
     */
    @Override
    public void onCancel() {
        //Method handling the cancel action in all contexts
        try {
            AbstractStorageManager storage = AbstractStorageManager.getInstance();
            AppController context = AppController.getInstance();
            TransactionData tdata = context.getCurrentActivation();
            TransactionState ts = storage.getData();
            if (identifierRequired) {
                // AppController receives this session before finishActivation runs, and the flag
                // is cleared afterwards.
                AppController.getInstance().setSession(session);
                AppController.getInstance().finishActivation();
                identifierRequired = false;
            } else if (waitingForUser) {
                // The flag is cleared first, and the record marks biometrics as asked but unused
                // before proceed continues the activation.
                waitingForUser = false;
                tdata.setBiometricUsed(false);
                tdata.setBiometricAsked(true);
                storage.save();
                proceed();
            } else {
                switch (session.getCount()) {
                    // Counts 33 and 34 step back to the credential scan and license activation
                    // screens without touching stored data.
                    case 33:
                        session.setEnvelope(MessageFactory.createCredentialScanScreen(((MultiDeviceActivation) currentProfile).getLicenseActivation()));
                        break;
                    case 34:
                        session.setEnvelope(MessageFactory.createLicenseActivationScreen(((MultiDeviceActivation) currentProfile).getLicenseActivation()));
                        break;
                    case 36:
                        // At 36 the current record is processed, saved and dropped. Multi-device
                        // mode then opens the menu; otherwise a new record becomes current and the
                        // start or license activation screen follows, depending on needsLicense.
                        ts.processItem(tdata);
                        storage.save();
                        context.setCurrentActivation(null);
                        if (SessionRules.isMultiDeviceMode()) {
                            clearSession();
                            context.openMultiDeviceMenu();
                        } else {
                            final TransactionData newTransactionData = new TransactionData();
                            if (SessionRules.isMultiDeviceMode()) {
                                newTransactionData.setPasswordFormat(SessionRules.getActivePasswordFormat());
                            } else {
                                newTransactionData.setPasswordFormat(SessionRules.getPasswordFormat());
                            }
                            newTransactionData.setInitialized(false);
                            ts.addItem(newTransactionData);
                            storage.save();
                            context.setCurrentActivation(newTransactionData);
                            ContextDataManager.clear();
                            if (SessionRules.needsLicense()) {
                                session.setEnvelope(MessageFactory.createStartScreen());
                            } else {
                                session.setEnvelope(MessageFactory.createLicenseActivationScreen(((MultiDeviceActivation) currentProfile).getLicenseActivation()));
                            }
                        }
                        break;
                    case 37:
                        // At 37 the first stored record is checked: if its crypto info is locked,
                        // every record is removed and the session closes. This reads index 0, so
                        // the list must hold at least one record.
                        if (AbstractStorageManager.createCryptoInfo(ts.getItems().get(0)).isLocked()) {
                            ts.getItems().clear();
                            storage.save();
                            session.close();
                            break;
                        }
                        if (!ready) {
                            PostActivation postActivation = ((MultiDeviceActivation) currentProfile).getPostActivation();
                            boolean registered = AppController.getInstance().getCurrentActivation().isInitialized();
                            boolean past = postActivation.getOnlinePostActivation().isDestroyOnFailure();
                            // The current handler is cast to this class; runActivation and device
                            // are then taken from it rather than from this instance.
                            InstanceActivationController controller = (InstanceActivationController) context.getCurrentHandler();
                            // With destroy-on-failure set and the current record uninitialized,
                            // the record is discarded; otherwise runActivation removes another
                            // record that has the same system code.
                            if (past && !registered) {
                                ts.processItem(context.getCurrentActivation());
                                storage.save();
                                context.setCurrentActivation(null);
                            } else {
                                controller.runActivation();
                            }
                            // After cleanup, multi-device mode or a set device opens the
                            // multi-device menu; otherwise a fresh record is started as in the
                            // count 36 case.
                            if (SessionRules.isMultiDeviceMode() || controller.device != null) {
                                clearSession();
                                context.openMultiDeviceMenu();
                            } else {
                                final TransactionData newTransactionData = new TransactionData();
                                newTransactionData.setInitialized(false);
                                if (SessionRules.isMultiDeviceMode()) {
                                    newTransactionData.setPasswordFormat(SessionRules.getActivePasswordFormat());
                                } else {
                                    newTransactionData.setPasswordFormat(SessionRules.getPasswordFormat());
                                }
                                ts.addItem(newTransactionData);
                                storage.save();
                                context.setCurrentActivation(newTransactionData);
                                ContextDataManager.clear();
                                if (SessionRules.needsLicense()) {
                                    session.setEnvelope(MessageFactory.createStartScreen());
                                } else {
                                    session.setEnvelope(MessageFactory.createLicenseActivationScreen(((MultiDeviceActivation) currentProfile).getLicenseActivation()));
                                }
                            }
                        }
                        break;
                    case 38: {
                        // At 38 the activation is dropped. The SecureTransaction at selectedIndex
                        // gets a SecureChannelFlow, which becomes the current handler before its
                        // transaction screen is shown.
                        ts.processItem(tdata);
                        storage.save();
                        context.setCurrentActivation(null);
                        clearSession();
                        SecureTransaction secureTransaction = (SecureTransaction) AppContext.getActivationSettings().getApplicationList().getApplications().get(selectedIndex);
                        context.setCurrentHandler(new SecureChannelFlow(session, secureTransaction));
                        session.setEnvelope(MessageFactory.createTransactionScreen(secureTransaction));
                        break;
                    }
                    default:
                        // Any other count uses the parent's cancel handling.
                        super.onCancel();
                        break;
                }
            }
        } catch (ControllerException e) {
            session.setCallback(PopupFactory.createErrorDialog(e));
        }
    }
    /**
     * While waitingForUser, the parent handles the result. At counts 38, 34, 32 or 33, result 17
     * signs the message stored under LICENSE_ACTIVATION_MESSAGE; other counts are ignored.
     */
    @Override
    public void onFingerprintResult(int result) {
        try {
            if (waitingForUser) {
                super.onFingerprintResult(result);
            } else if (session.getCount() == 38 ||
                    session.getCount() == 34 ||
                    session.getCount() == 32 ||
                    session.getCount() == 33) {
                if (result == 17) {
                    handleActivationMessage((ActivationInfo) ContextDataManager.get(ContextDataManager.Type.LICENSE_ACTIVATION_MESSAGE));
                } else {
                    // Any result other than 17 drops the activation: multi-device mode goes
                    // straight to the menu, otherwise resetSession decides the next screen.
                    if (SessionRules.isMultiDeviceMode()) {
                        AbstractStorageManager.getInstance().getData().processItem(AppController.getInstance().getCurrentActivation());
                        AbstractStorageManager.getInstance().save();
                        AppController.getInstance().setCurrentActivation(null);
                        clearSession();
                        AppController.getInstance().openMultiDeviceMenu();
                    } else {
                        resetSession();
                    }
                }
            }
        } catch (ControllerException e) {
            session.setCallback(PopupFactory.createErrorDialog(e));
        }
    }

    @Override
    protected HttpRequest createActivationRequest(String otp, String challenge) {
        // Delegates to AuthenticationHelper with the current profile, OTP and challenge unchanged.
        return AuthenticationHelper.createActivationRequest(currentProfile, otp, challenge);
    }

    @Override
    protected void onOptionSelected(int result) {
        try {
            // Dispatch by count: 34 instance image, 33 credential image, 32 license input, 36
            // multi-device image, 35 summary, 37 user and password, 41 reset, 21 handleSelection;
            // any other count is ignored.
            switch (session.getCount()) {
                case 34:
                    processInstanceImage(result);
                    break;
                case 33:
                    processCredentialImage(result);
                    break;
                case 32:
                    startLicenseActivation(result);
                    break;
                case 36:
                    processMultiDeviceImage(result);
                    break;
                case 35:
                    showRegistrationSummary(result);
                    break;
                case 37:
                    activateWithUserId(result);
                    break;
                case 41:
                    resetSession();
                    break;
                case 21:
                    handleSelection(result);
                    break;
                default:
                    break;
            }
        } catch (ControllerException e) {
            // CameraPermissionRequired gets the dialog variant with the option flag true; every
            // other code gets the plain error dialog.
            if ("CameraPermissionRequired".equals(e.getCode())) {
                session.setCallback(PopupFactory.createErrorDialogWithOption(e, true));
            } else {
                session.setCallback(PopupFactory.createErrorDialog(e));
            }
        }
    }

    @Override
    protected String[] buildActivationData() throws ControllerException {
        PostActivation profile = currentProfile.getPostActivation();
        final FadParser fad = AbstractStorageManager.getActiveCryptoInfo();
        // The crypto app index from the post-activation profile picks the record that is tested
        // and then used for signing.
        int serviceIndex = profile.getCryptoAppIndex();
        // The signature path is used only when the application at the profile's index passes
        // RandomBytes.isWellFormed; otherwise the parent builds the data.
        boolean sendQuery = RandomBytes.isWellFormed(fad.findRecord(serviceIndex));
        //Calculate the activation data fields
        if (sendQuery){
            SignedOutput signedOutput;
            ActivationInfo activationInfo = (ActivationInfo) ContextDataManager.get(Type.INSTANCE_ACTIVATION_MESSAGE);
            //The password is either read from the biometric store for the token's label or typed by the user
            String input = SessionRules.isBiometricUsed()
                    ? DialogManager.getInstance().loadCredential(fad.getLabel()) : session.getLabel(2);
            // signTransaction receives the input, the stored instance activation message, the
            // service index and the profile with flag false; the array holds the response first
            // and the host code second.
            signedOutput = DigipassAuthManager.signTransaction(input, activationInfo, serviceIndex, profile, false);
            return new String[]{signedOutput.getResponse(), signedOutput.getHostCode()};
        } else {
            return super.buildActivationData();
        }
    }

    @Override
    public void runActivation() throws ControllerException {
        // Looks for one other stored record whose crypto info label equals the active system code,
        // skipping the current record's position.
        String systemCode = AbstractStorageManager.getActiveCryptoInfo().getLabel();
        List<TransactionData> list = AbstractStorageManager.getInstance().getData().getItems();
        // If the current record is absent from the list, pos is -1 and no index is skipped.
        int pos = list.indexOf(AppController.getInstance().getCurrentActivation());
        TransactionData previousMultiAppRecord = null;
        //Remove another record that uses the same system code
        for (int i = 0; i < list.size() && previousMultiAppRecord == null; ++i) {
            // The loop stops after the first match, which is processed and saved. Example: list
            // [A, current, C] with a matching A removes only A.
            if (i != pos && AbstractStorageManager.createCryptoInfo(list.get(i)).getLabel().compareTo(systemCode) == 0) previousMultiAppRecord = list.get(i);
            if (previousMultiAppRecord != null) {
                AbstractStorageManager.getInstance().getData().processItem(previousMultiAppRecord);
                AbstractStorageManager.getInstance().save();
            }
        }
    }

    /**
     * Entry for externally supplied values. Each required field, using the same flag mapping as
     * processCredentialImage, counts as missing only when empty; all four values are stored with
     * AUTOLAUNCH origin.
     */
    @Override
    public void activateWith(String registrationId, String authorizationCode, String password, String user) throws ControllerException {
        prepareSession();
        //Get the part of the device that is required for the activation
        LicenseActivation license = ((MultiDeviceActivation) currentProfile).getLicenseActivation();
        boolean getChallengeNeedRegistrationId = license.getDeviceOptions().isClosable();
        boolean getChallengeNeedAuthCode = license.getDeviceOptions().isScrollable();
        boolean getChallengeNeedPassword = license.isLicensed();
        getChallengeNeedRegistrationId = getChallengeNeedRegistrationId && CryptoUtil.isNullOrEmpty(registrationId);
        getChallengeNeedAuthCode = getChallengeNeedAuthCode && CryptoUtil.isNullOrEmpty(authorizationCode);
        getChallengeNeedPassword = getChallengeNeedPassword && CryptoUtil.isNullOrEmpty(password);
        ContextDataManager.setValue(registrationId, Type.REGISTRATION_ID, Origin.AUTOLAUNCH);
        ContextDataManager.setValue(authorizationCode, Type.AUTHORIZATION_CODE, Origin.AUTOLAUNCH);
        ContextDataManager.setValue(password, Type.ACTIVATION_PASSWORD, Origin.AUTOLAUNCH);
        // Unlike the scanner path, the user ID is stored even when it is empty or null.
        ContextDataManager.setValue(user, Type.USER_ID, Origin.AUTOLAUNCH);
        // Missing fields bring up the license input screen; otherwise the inputs are validated and
        // the challenge task starts.
        if (getChallengeNeedRegistrationId || getChallengeNeedAuthCode || getChallengeNeedPassword) {
            session.setEnvelope(MessageFactory.createLicenseInputScreen(license, getChallengeNeedRegistrationId, getChallengeNeedAuthCode, getChallengeNeedPassword));
        } else {
            validateInputs(registrationId, authorizationCode, password);
            BackgroundTask task = new ChallengeVerificationTask(session, registrationId, authorizationCode, password);
            String waitMessage = license.getLabel("GetLicenseActivationWaitMessage").getText();
            task.execute(ChallengeVerificationTask.class.getName(), waitMessage, "GetLicenseActivationWaitMessage");
        }
    }

    @Override
    protected void activateLocal() {
        // An unfinished license form shows the license activation screen.
        updateSessionStatus();
        LicenseActivation license = ((MultiDeviceActivation) currentProfile).getLicenseActivation();
        if (license.isFinished()) {
            // A finished form goes to the credential scan screen when its page index is 1;
            // otherwise a required manual input shows a screen asking for every field its flags
            // select.
            if (license.getDeviceOptions().getPageIndex() == 1) {
                session.setEnvelope(MessageFactory.createCredentialScanScreen(license));
            } else if (SessionRules.isManualInputRequired(false)) {
                boolean getChallengeNeedRegistrationId = license.getDeviceOptions().isClosable();
                boolean getChallengeNeedAuthCode = license.getDeviceOptions().isScrollable();
                boolean getChallengeNeedPassword = license.isLicensed();
                session.setEnvelope(MessageFactory.createLicenseInputScreen(license, getChallengeNeedRegistrationId, getChallengeNeedAuthCode, getChallengeNeedPassword));
            } else {
                // With no manual input, the challenge task starts with all three values null, and
                // no validateInputs call comes first.
                BackgroundTask task = new ChallengeVerificationTask(session, null, null, null);
                String waitMessage = license.getLabel("GetLicenseActivationWaitMessage").getText();
                task.execute(ChallengeVerificationTask.class.getName(), waitMessage, "GetLicenseActivationWaitMessage");
            }
        } else {
            session.setEnvelope(MessageFactory.createLicenseActivationScreen(license));
        }
    }
}
