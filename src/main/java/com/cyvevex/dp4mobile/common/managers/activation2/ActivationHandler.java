/*
 * Drives the activation flow for a DeviceSession. onStart prepares the stored transaction data and
 * then either shows a profile selection message or activates the current profile directly. User
 * actions come back through onAction, which passes them to the subclass or aborts when the session
 * count is 23. proceed is the central step: it may first show a biometric popup and wait for
 * onFingerprintResult, then runs the subclass's runActivation and either closes the flow, shows a
 * challenge-response result, or sends that result to the server through activateOnline.
 * currentProfile, waitingForUser and the TransactionData held by AppController carry state between
 * these steps, and callbacks turn errors into error dialogs on the session instead of rethrowing
 * them.
 */
package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Origin;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Type;
import com.cyvevex.dp4mobile.common.managers.DialogManager;
import com.cyvevex.dp4mobile.common.managers.DigipassAuthManager;
import com.cyvevex.dp4mobile.common.managers.activation.ActivationHelper;
import com.cyvevex.dp4mobile.common.managers.task.VerifyResponseTask;
import com.cyvevex.dp4mobile.common.models.activation.ActivationFlow;
import com.cyvevex.dp4mobile.common.models.activation.BaseActivation;
import com.cyvevex.dp4mobile.common.models.activation.LicenseActivation;
import com.cyvevex.dp4mobile.common.models.activation.MultiDeviceActivation;
import com.cyvevex.dp4mobile.common.models.activation.PostActivation;
import com.cyvevex.dp4mobile.common.models.activation.StandardActivation;
import com.cyvevex.dp4mobile.common.models.activation.StandardActivationEntry;
import com.cyvevex.dp4mobile.common.models.config.form.Form;
import com.cyvevex.dp4mobile.common.models.config.help.HelpDialog;
import com.cyvevex.dp4mobile.common.models.config.help.OnlineHelp;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionData;
import com.cyvevex.dp4mobile.common.models.view.MessageFactory;
import com.cyvevex.dp4mobile.common.models.view.PopupFactory;
import com.cyvevex.dp4mobile.common.models.view.SessionRules;
import com.cyvevex.dp4mobile.common.utils.FadParser;
import com.cyvevex.dp4mobile.common.utils.Notifier;
import app.sdk.result.SignedOutput;
import session.DeviceSession;

import java.util.Map;

public abstract class ActivationHandler extends FlowBase
{
    /**
     * forceNewSession lets prepareSession keep an unapproved transaction. It also makes proceed
     * show the biometric popup even when biometrics were already asked, and proceed resets it once
     * that popup is shown.
     */
    public boolean forceNewSession = false, ready = false, identifierRequired = false;
    /**
     * waitingForUser is set when proceed shows the biometric popup and cleared in
     * onFingerprintResult; while it is set, proceed goes straight to the activation branch.
     * started and serverActivation are set by proceed and activateOnline.
     */
    protected boolean started = false, waitingForUser = false, serverActivation = false;
    /**
     * Starts as the first activation of the flow and is replaced by handleSelection for indexes
     * 1000 to 1999. Its concrete type must match the casts in validateInputs, onFingerprintResult
     * and updateSessionStatus, or those casts fail.
     */
    public BaseActivation currentProfile;


    /**
     * Handed to AppController.startActivation by activateDevice; it starts as null.
     */
    public TransactionData device = null;

    /**
     * Called by proceed before it builds the response or closes the flow.
     */
    public abstract void runActivation() throws ControllerException;
    public abstract void activateWith(String identifier, String authorizationCode, String activationPassword, String challenge) throws ControllerException;
    /**
     * Called from onStart when only one activation remains and from handleSelection after a
     * profile is chosen.
     */
    protected abstract void activateLocal();
    /**
     * Receives every action index except when the session count is 23.
     */
    protected abstract void onOptionSelected(int index);
    /**
     * Receives the response built by buildActivationData and the challenge found by
     * activateOnline.
     */
    protected abstract HttpRequest createActivationRequest(String otp, String challenge);

    public ActivationHandler(DeviceSession session)
    {
        // The flow must hold at least one activation, because get(0) fails on an empty list.
        super(session); this.currentProfile = AppContext.getInstance().getActivationFlow().getActivations().get(0);
    }


    /**
     * Throws a ControllerException for the first failed check and returns normally when every
     * enabled check passes. The code names the check and the text comes from the profile form's
     * error table. Fields are checked in the order identifier, authorization code, password.
     * Within each field the order is: empty, characters, length over 40, then the optional
     * Notifier check. Example: an authorization code of 41 printable characters passes the
     * character test and fails on length with AuthorizationCodeInvalid.
     */
    public static void validateInputs(String identifier, String authorizationCode, String password) throws ControllerException
    {
        ActivationFlow flow = AppContext.getInstance().getActivationFlow();
        // The current handler is cast to ActivationHandler, so this static method only works while
        // an activation handler is active; that handler's currentProfile decides which switches
        // apply.
        ActivationHandler handler = (ActivationHandler)AppController.getInstance().getCurrentHandler();

        boolean inputIdentifier, inputAuthorizationCode, verifyAuthorizationCode, inputPassword, verifyPassword;
        Form context;

        // Without details the profile must be a MultiDeviceActivation, otherwise a
        // StandardActivationEntry; the cast fails if the profile type does not match this branch.
        if(!flow.hasStandardActivations())
        {
            // The five switches are read in this fixed mapping from the license's device options
            // and license flags.
            LicenseActivation licenseActivation = ((MultiDeviceActivation)handler.currentProfile).getLicenseActivation();
            inputIdentifier = licenseActivation.getDeviceOptions().isClosable();
            inputAuthorizationCode = licenseActivation.getDeviceOptions().isScrollable();
            verifyAuthorizationCode = licenseActivation.getDeviceOptions().isAnimated();
            inputPassword = licenseActivation.isLicensed();
            verifyPassword = licenseActivation.isDismissible();
            context = licenseActivation;
        }
        else
        {
            StandardActivation standardActivation = ((StandardActivationEntry)handler.currentProfile).getActivationData();
            inputIdentifier = standardActivation.getOnlineActivationData().isUseRegistrationIdentifier();
            inputAuthorizationCode = standardActivation.getOnlineActivationData().isUseAuthorizationCode();
            verifyAuthorizationCode = standardActivation.getOnlineActivationData().isChecksumOnAuthorizationCode();
            inputPassword = standardActivation.isUseActivationPassword();
            verifyPassword = standardActivation.isChecksumOnActivationPassword();
            context = standardActivation;
        }

        // The identifier gets no character check, only empty and length tests: 40 characters pass
        // and 41 fail.
        if(inputIdentifier)
        {
            if(CryptoUtil.isNullOrEmpty(identifier))
                throw new ControllerException("IdentifierEmpty", context.getError("IdentifierEmpty").getText());
            if(identifier.length() > 40)
                throw new ControllerException("IdentifierInvalid", context.getError("IdentifierInvalid").getText());
        }

        if(inputAuthorizationCode)
        {
            if(CryptoUtil.isNullOrEmpty(authorizationCode))
                throw new ControllerException("AuthorizationCodeEmpty", context.getError("AuthorizationCodeEmpty").getText());
            // Rejects control characters and anything beyond tilde, such as accented letters,
            // before the length test runs.
            if(!isPrintableAscii(authorizationCode))
                throw new ControllerException("AuthorizationCodeInvalid", context.getError("AuthorizationCodeInvalid").getText());
            if(authorizationCode.length() > 40)
                throw new ControllerException("AuthorizationCodeInvalid", context.getError("AuthorizationCodeInvalid").getText());
            // The extra Notifier check only runs when the profile's options ask for the code
            // to be checked.
            if(verifyAuthorizationCode)
                if(!Notifier.isChecksumValid(authorizationCode))
                    throw new ControllerException("AuthorizationCodeInvalid", context.getError("AuthorizationCodeInvalid").getText());
        }

        if(inputPassword)
        {
            if(CryptoUtil.isNullOrEmpty(password))
                throw new ControllerException("ActivationPasswordEmpty", context.getError("ActivationPasswordEmpty").getText());
            // The password must be alphanumeric, which is stricter than the printable ASCII
            // allowed for the authorization code.
            if(!CryptoUtil.isAlphanumeric(password))
                throw new ControllerException("ActivationPasswordInvalid", context.getError("ActivationPasswordInvalid").getText());
            if(password.length() > 40)
                throw new ControllerException("ActivationPasswordInvalid", context.getError("ActivationPasswordInvalid").getText());
            // As with the authorization code, the Notifier check only runs when the profile
            // asks for the password to be verified.
            if(verifyPassword)
                if(!Notifier.isChecksumValid(password))
                    throw new ControllerException("ActivationPasswordInvalid", context.getError("ActivationPasswordInvalid").getText());
        }
    }


    // Accepts only characters from space (32) to tilde (126)
    public static boolean isPrintableAscii(String str)
    {
        // Compares char values, so an empty string returns true, while a tab (9) or an 'é' (233)
        // returns false. A null string throws NullPointerException; validateInputs only calls this
        // after the empty check.
        for(int i=0; i<str.length(); i++)
            if((str.charAt(i) < 32) || (str.charAt(i) > 126))
                return false;
        return true;
    }


    /**
     * Called from onAction when the session count is 23; it finishes the handler before asking
     * AppController to close the flow.
     */
    private void abortActivation(int optionIndex) throws ControllerException
    {
        finish();
        AppController.getInstance().closeFlow();
    }


    /**
     * Both paths throw. The entry's value is used as the message when it is present, and
     * errorMessage is used only when that value is null or empty.
     */
    private void showError(String errorMessage, Map.Entry<Integer, String> params) throws ControllerException
    {
        if(CryptoUtil.isNullOrEmpty(params.getValue()))
            throw new ControllerException(errorMessage);
        throw new ControllerException(params.getValue());
    }


    @Override
    public void onCancel()
    {
        // The session is closed only when its count is 0; at any other count cancelling does
        // nothing here.
        int count = session.getCount();
        if(count==0)
            session.close();
    }


    /**
     * Resumes the flow after the biometric popup. When waiting for the user and the result is 17,
     * it takes the prompt texts from a form chosen by session count, shows the system prompt and
     * records whether biometrics will be used. Any other result marks them unused. It then stores
     * the asked flag, clears waitingForUser and calls proceed.
     */
    @Override
    public void onFingerprintResult(int result)
    {
        try
        {
            if(waitingForUser)
            {
                if(result == 17)
                {
                    Form form;
                    int step = session.getCount();
                    // The session count chooses which form supplies the texts, and the profile
                    // must have the type cast for that count. Any count outside these lists ends
                    // in an internal error dialog.
                    switch (step)
                    {
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 15:
                        case 16:
                            form = ((StandardActivationEntry)currentProfile).getActivationData();
                            break;

                        case 32:
                        case 33:
                        case 34:
                            form = ((MultiDeviceActivation)currentProfile).getLicenseActivation();
                            break;

                        case 28:
                        case 29:
                        case 30:
                            form = ((StandardActivationEntry)currentProfile).getActivationData();
                            break;

                        case 35:
                        case 36:
                        case 37:
                            form = ((MultiDeviceActivation)currentProfile).getInstanceActivation();
                            break;

                        default:
                            throw new ControllerException("An internal error occured");
                    }

                    String message, errorPhrase;
                    // Mode 0 takes the fingerprint texts; every other mode takes the face texts.
                    if(SessionRules.getBiometricMode() == 0)
                    {
                        message = form.getLabel("BiometricFingerprintRecognitionDescriptionMessage").getText();
                        errorPhrase = form.getError("BiometricFingerprintRecognitionAuthenticationFailed").getText();
                    }
                    else
                    {
                        message = form.getLabel("BiometricFaceRecognitionDescriptionMessage").getText();
                        errorPhrase = form.getError("BiometricFaceRecognitionAuthenticationFailed").getText();
                    }


                    Map.Entry<Integer, String> params = DialogManager.getInstance().showBiometricPrompt(message, SessionRules.getBiometricMode(), form.getButton("Cancel").getText(), errorPhrase, "", false);
                    // Key 1 throws through showError. That skips the flag update and proceed
                    // below, and the failure appears as an error dialog. Key 2 turns biometrics
                    // off. Any other key saves the password from session label 2 under the active
                    // crypto info label, where buildActivationData loads it later.
                    if(params.getKey() == 1)
                        showError(errorPhrase, params);
                    else if(params.getKey() == 2)
                        AppController.getInstance().getCurrentActivation().setBiometricUsed(false);
                    else
                    {
                        FadParser fad = AbstractStorageManager.getActiveCryptoInfo();
                        DialogManager.getInstance().saveCredential(session.getLabel(2), fad.getLabel());
                        AppController.getInstance().getCurrentActivation().setBiometricUsed(true);
                    }
                }
                else
                    AppController.getInstance().getCurrentActivation().setBiometricUsed(false);
                AbstractStorageManager.getInstance().getData().setAllBiometricAsked(true);
                AbstractStorageManager.getInstance().save();
                waitingForUser = false;
            }
            // Runs even when no popup was pending, so a result that arrives outside the wait
            // simply continues the flow.
            proceed();
        }catch(ControllerException e){session.setCallback(PopupFactory.createErrorDialog(e));}
    }


    @Override
    public void onAction(int optionIndex)
    {
        try
        {
            if(session != null)
            {
                // At session count 23 any action aborts the activation; at all other counts it
                // goes to the subclass. With no session the action is ignored.
                int count = session.getCount();
                if(count != 23)
                    onOptionSelected(optionIndex);
                else
                    abortActivation(optionIndex);
            }
        }catch (ControllerException e){session.setCallback(PopupFactory.createErrorDialog(e));}
    }


    @Override
    protected void onStart()
    {
        try
        {
            // prepareSession runs before the null check on session. The context data is cleared
            // before any challenge lookup in this flow.
            prepareSession();
            ContextDataManager.clear();
            if(session == null)
                return;

            // With several activations remaining the user gets a selection message; otherwise the
            // current profile is activated directly.
            if(SessionRules.hasMultipleRemaining())
                session.setEnvelope(MessageFactory.createActivationSelectionMessage());
            else
                activateLocal();
        }
        catch(ControllerException e)
        {
            // Unlike the action callbacks, a failure at start also finishes the handler.
            session.setCallback(PopupFactory.createErrorDialog(e));
            finish();
        }
    }


    // Option indexes: 0 starts the device activation, 1000+ selects a profile, 2000+ an online help entry, 3000+ a help dialog
    protected void handleSelection(int optionIndex) throws ControllerException
    {
        // Example: index 1002 selects the third activation and activates it locally, and 2000
        // opens the URL of the first online help. Indexes 1 to 999 and 4000 or above fall through
        // every branch and do nothing.
        ActivationFlow flow = AppContext.getInstance().getActivationFlow();
        if(optionIndex == 0)
            activateDevice();

        else if((optionIndex >= 1000) && (optionIndex < 2000))
        {
            this.currentProfile = flow.getActivations().get(optionIndex - 1000);
            activateLocal();
        }
        else if((optionIndex >= 2000) && (optionIndex < 3000))
        {
            OnlineHelp onlineHelp = (OnlineHelp)flow.getOnlineHelps().get(optionIndex - 2000);
            AppController.getInstance().openUrl(onlineHelp.getHelpContent());
        }
        else if((optionIndex >= 3000) && (optionIndex < 4000))
        {
            HelpDialog helpDialog = (HelpDialog)flow.getHelpDialogs().get(optionIndex - 3000);
            session.setEnvelope(MessageFactory.createHelpMessage(helpDialog, 41));
        }
    }


    /**
     * Activates immediately in four cases: neither fingerprint (mode 0) nor face (mode 1) is
     * available; biometrics were already asked and no new session is forced; SessionRules reports
     * distinct items; or the popup is already pending. Otherwise it saves the asked flag, shows
     * the biometric popup and waits for onFingerprintResult.
     */
    protected void proceed() throws ControllerException
    {
        started = true;

        // A waiting transfer sets the current activation's TDS choice to NEVER and saves it before
        // anything else happens.
        if(SessionRules.hasWaitingTransfer())
        {
            AppController.getInstance().getCurrentActivation().setTdsChoice("NEVER");
            AbstractStorageManager.getInstance().save();
        }

        // forceNewSession is read from the current handler in AppController, which need not be
        // this instance, and is reset on that handler when the popup is shown.
        ActivationHandler handler = (ActivationHandler)AppController.getInstance().getCurrentHandler();
        boolean biometricEnabled = (SessionRules.getBiometricMode() == 0);
        boolean faceEnabled = (SessionRules.getBiometricMode() == 1);
        if((!biometricEnabled && !faceEnabled) ||
        (AppController.getInstance().getCurrentActivation().isBiometricAsked() && !handler.forceNewSession) || SessionRules.hasDistinctItems() || waitingForUser)
        {
            // An activation without a crypto application of its own (no PostActivation) has no
            // response to give.
            if(SessionRules.isCurrentSessionValid() && currentProfile.getPostActivation().getCryptoAppIndex() != 0)
            {
                // Offline post-activation runs the activation and shows the response and host code
                // from buildActivationData. Online post-activation hands the work to
                // activateOnline instead.
                serverActivation = true;
                if(!currentProfile.getPostActivation().isOnline())
                {
                    runActivation();
                    String[] data = buildActivationData();
                    session.setEnvelope(MessageFactory.createActivationResultMessage(currentProfile.getPostActivation(), data[0], data[1]));
                }
                else
                    activateOnline();
            }
            else
            {
                // Without a post-activation crypto application, or when the session is not valid,
                // the activation runs and the flow closes right away.
                runActivation();
                finish();
                AppController.getInstance().closeFlow();
            }
        }
        else
        {
            AbstractStorageManager.getInstance().getData().setAllBiometricAsked(true);
            AbstractStorageManager.getInstance().save();
            session.setConfig(PopupFactory.createBiometricActivationPopup(biometricEnabled));
            waitingForUser = true; handler.forceNewSession = false;
        }
    }


    /**
     * Returns a two-element array with the response at index 0 and the host code at index 1. The
     * password comes from the saved credential when biometrics were used, otherwise from session
     * label 2. The challenge argument depends on the slot state: null with no slots, the found
     * challenge on a slot conflict, and otherwise an array holding one empty string.
     */
    protected String[] buildActivationData() throws ControllerException
    {
        String password;
        PostActivation config = currentProfile.getPostActivation();
        FadParser fad = AbstractStorageManager.getActiveCryptoInfo();
        int aid = config.getCryptoAppIndex();
        if(SessionRules.isBiometricUsed())
            password = DialogManager.getInstance().loadCredential(fad.getLabel());
        else
            password = session.getLabel(2);

        SignedOutput replyData;
        if(SessionRules.hasNoSlots(fad, aid))
            replyData = DigipassAuthManager.generateChallengeResponse(config, aid, password, null, false);
        else if(SessionRules.isSlotConflict(fad, aid))
        {
            String challenge = session.getLabel(11);
            // A challenge missing from session label 11, or left empty there, is looked up in the
            // context data from the server, UI or scanner origins.
            if(CryptoUtil.isNullOrEmpty(challenge))
            {
                Origin[] origins = new Origin[]{Origin.SERVER, Origin.UI, Origin.SCANNER};
                challenge = (String)ContextDataManager.get(ContextDataManager.Type.CHALLENGE, origins);
            }

            // The challenge is validated against the active crypto info before it is passed to the
            // response generator.
            ActivationHelper.validateChallenge(fad, challenge);
            replyData = DigipassAuthManager.generateChallengeResponse(config, aid, password, new String[]{challenge}, false);
        }
        else
            replyData = DigipassAuthManager.generateChallengeResponse(config, aid, password, new String[]{""}, false);

        return new String[] {replyData.getResponse(), replyData.getHostCode()};
    }


    protected void prepareSession() throws ControllerException
    {
        TransactionData sessionData = AppController.getInstance().getCurrentActivation();
        // Existing transaction data is reused only when it is approved or a new session is forced;
        // otherwise, or when there is none, a fresh one replaces it in the app context.
        if((sessionData == null) || (!forceNewSession && !sessionData.isApproved()))
        {
            sessionData = new TransactionData(); AppController.getInstance().setCurrentActivation(sessionData);
        }

        // A locally activated instance supplies its active password format; otherwise the general
        // password format is used.
        if(SessionRules.hasLocalActivatedInstance())
            sessionData.setPasswordFormat(SessionRules.getActivePasswordFormat());
        else
            sessionData.setPasswordFormat(SessionRules.getPasswordFormat());

        // The transaction data is added and saved on each call, then its post-activation status is
        // computed from the current profile.
        AbstractStorageManager.getInstance().getData().addItem(sessionData);
        AbstractStorageManager.getInstance().save();
        updateSessionStatus();
    }


    protected void activateDevice() throws ControllerException
    {
        // Reached from handleSelection index 0; it passes the device field and this session to
        // AppController.
        AppController.getInstance().startActivation(device, session);
    }


    /**
     * Marks the flow started and builds the response. It then sends that response and the
     * challenge to the server in a VerifyResponseTask, which shows the profile's wait message.
     */
    protected void activateOnline() throws ControllerException {
        started = true;
        Form form = currentProfile.getPostActivation();

        String buffers[] = buildActivationData();
        String response = buffers[0];

        String challenge = session.getLabel(11);
        // Unlike buildActivationData, the fallback lookup here searches only the server and UI
        // origins, not the scanner.
        if(CryptoUtil.isNullOrEmpty(challenge))
        {
            Origin[] origins = new Origin[] { Origin.SERVER, Origin.UI };
            challenge = (String)ContextDataManager.get(Type.CHALLENGE, origins);
        }

        HttpRequest request = createActivationRequest(response, challenge);
        String message = form.getLabel("OnlineServerActivationWaitMessage").getText();
        VerifyResponseTask task = new VerifyResponseTask(session, request);
        task.execute(VerifyResponseTask.class.getName(), message, "OnlineServerActivationWaitMessage");
    }


    /**
     * Marks post-activation done unless all three hold: the profile is online, it has a server
     * call, and that call displays a message on success. Example: online with a server call but no
     * success message gives done = true, while all three true leaves it false.
     */
    protected void updateSessionStatus()
    {
        TransactionData data = AppController.getInstance().getCurrentActivation();
        if(data == null)
            return;

        // Reset first so the flag is false whenever the condition below does not set it.
        data.setPostActivationDone(false);
        PostActivation config = currentProfile.getPostActivation();
        // When not activated, the profile is treated as online without casting it; otherwise it
        // must be a StandardActivationEntry.
        boolean isOnline = SessionRules.hasNoStandardActivation() ? true : ((StandardActivationEntry)currentProfile).getActivationData().isOnline();
        boolean hasServerCall = config.isOnline();
        boolean hasChallengeResponse = config.getOnlinePostActivation().isDisplayMessageOnSuccess();
        if(!isOnline || !hasServerCall || (hasServerCall && !hasChallengeResponse))
            AppController.getInstance().getCurrentActivation().setPostActivationDone(true);
    }
}
