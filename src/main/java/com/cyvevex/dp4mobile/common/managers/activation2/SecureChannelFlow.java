/*
 * Processes one secure-channel message on a device session. handleStep decodes the message through
 * SdkBridge and routes it by sub type to one of three paths: activation, deactivation or a
 * transaction. A transaction either shows a confirmation screen or computes an OTP with
 * SecureChannelUtils. That OTP goes to the host app, a result screen, an opened URL or a
 * ResultMessageTask. State is shared in two places: fields such as challenge, cryptoIndex,
 * defaultDomain and the mode flags, and ContextDataManager, where the decoded message is stored so
 * later screens can read it back. A ControllerException is sent to the host in host mode, or shown
 * as a popup otherwise.
 */
package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.digipass.sdk.models.ActivationInfo;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.CancelledException;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.managers.AutoLaunchManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.DigipassAuthManager;
import com.cyvevex.dp4mobile.common.managers.task.BackgroundTask;
import com.cyvevex.dp4mobile.common.managers.task.ResultMessageTask;
import com.cyvevex.dp4mobile.common.managers.task.SecureChannelTask;
import com.cyvevex.dp4mobile.common.models.action.SecureTransaction;
import com.cyvevex.dp4mobile.common.models.activation.BaseActivation;
import com.cyvevex.dp4mobile.common.models.activation.MultiDeviceActivation;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionData;
import com.cyvevex.dp4mobile.common.models.view.MessageFactory;
import com.cyvevex.dp4mobile.common.models.view.PopupFactory;
import com.cyvevex.dp4mobile.common.models.view.SessionRules;
import com.cyvevex.dp4mobile.common.utils.FadParser;
import com.cyvevex.dp4mobile.common.utils.RandomBytes;
import com.cyvevex.dp4mobile.common.utils.StringUtils;
import com.cyvevex.message.exception.SecureMessagingSDKException;
import app.sdk.SdkBridge;
import app.sdk.result.DeviceInfo;
import app.sdk.result.ServiceResult;
import app.sdk.result.SignedOutput;
import app.messaging.MessageFlags;
import sdk.core.messaging.reader.SecureMessageReader;
import session.DeviceSession;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Drives one secure-channel message through its screens. The screen id from session.getCount()
 * (38, 39, 40, 46, 47) picks the handler in onAction, and the setters choose among three sources:
 * host mode (setHostMessage), detail mode (setDetailMode) or a label typed or scanned on the start
 * screen.
 */
public class SecureChannelFlow extends FlowBase {

    /**
     * Transaction configuration that supplies every label, error text, request template and option
     * flag used by the handlers below.
     */
    private SecureTransaction transaction;
    /**
     * Set only by sendResult when the internal validation task starts, so a later onCancel goes
     * straight home instead of checking the current screen.
     */
    private boolean internalValidation = false;
    /**
     * Set by createResultTask. On screen 47, onCancel leaves the flow only while this is true. Any
     * cancel that is not blocked by the lock resets it.
     */
    private boolean awaitingValidation = false;
    /**
     * Crypto application index for createResultTask. It comes from field 3 of a decoded "03"
     * message, or from the parsed flags of a "05" message.
     */
    private int cryptoIndex;
    private String hostMessage;
    /**
     * Given by setChallenge, then replaced in handleStep case 3 by the CHALLENGE_KEY context
     * value, even when that value is null. A non-empty value selects the action-id path, fills
     * %_Challenge_% and seeds createChallengeTask.
     */
    private String challenge;
    /**
     * Field 5 of a decoded transaction message. It fills %_Domain_% only when the user id has no
     * '@'.
     */
    private String defaultDomain;
    private String serialNumber;
    /**
     * Stored into the context by onStart in detail mode, then overwritten by dispatchActionId with
     * whatever the context holds under the NOTIFICATION origin.
     */
    private String actionId;
    /**
     * Set only by setDetailMode and never cleared here. It makes handleStep read the message from
     * the SERVER context, and makes onStart launch SecureChannelTask.
     */
    private boolean detailMode = false;
    /**
     * Set only by setHostMessage. It makes handleStep read hostMessage, accept only sub type 3,
     * and send results or errors through AutoLaunchManager instead of screens.
     */
    private boolean hostMode;
    /**
     * Raised for password errors in handleConfirmationResult so that onAction shows a popup even
     * in host mode. onAction clears it on that path.
     */
    private boolean passwordError;

    public SecureChannelFlow(DeviceSession session, SecureTransaction transaction) {
        super(session);
        this.transaction = transaction;
    }

    /**
     * Stores the decoded message before showing the confirmation. handleConfirmationResult later
     * reads it back by type to rebuild the activation info.
     */
    private void showSecureMessage(ActivationInfo activationInfo, MessageFlags messageFlags) {
        ContextDataManager.updateValue(activationInfo, ContextDataManager.Type.SECURE_CHANNEL_MESSAGE);
        AppController.getInstance().prepareMessageView();
        session.setEnvelope(MessageFactory.createConfirmation(transaction, messageFlags));
    }

    /**
     * Computes the OTP at once, without a confirmation screen. A CancelledException from
     * computeOtp, for example when the password prompt is dismissed, is handed to onCancel.
     */
    private void handleTransactionFlow(ActivationInfo activationInfo, MessageFlags messageFlags) throws ControllerException {
        try {
            // With no session there is no label or envelope to use, so nothing is computed.
            if (session == null) return;
            // Get the OTP (or response)
            SignedOutput sdkOutput = SecureChannelUtils.computeOtp(
                    session.getLabel(2),
                    transaction,
                    activationInfo,
                    messageFlags.getCryptoIndex(),
                    transaction.isGenerateResponseWithScore());

            // In host mode the flow ends before the response is handed back, so no result screen
            // appears.
            if (hostMode) {
                finish();
                AutoLaunchManager.getInstance().sendOtp(sdkOutput.getResponse());
            } else {
                sendResult(activationInfo, messageFlags, sdkOutput);
            }
        } catch (CancelledException e) {
            onCancel();
        }
    }

    /**
     * Type 2 makes a missing user fail with DeactivateMessageLicenseIncorrect, and checkLicense
     * also makes the matching user current. The message's instance number must equal the active
     * crypto info's sequence number. For example, instance 4 against sequence 5 throws
     * DeactivateMessageInstanceIncorrect.
     */
    private void handleDeactivation(ActivationInfo activationInfo) throws ControllerException {
        // Confirm the license exists
        checkLicense(activationInfo.name, (byte) 2);

        String message = SecureChannelUtils.getMessageBody(activationInfo, transaction);
        // parseCode turns any reader failure into DeactivateMessageNotValid.
        int deactivationCode = parseCode(message);
        if (deactivationCode != AbstractStorageManager.getActiveCryptoInfo().getSequenceNumber()) {
            throw new ControllerException("DeactivateMessageInstanceIncorrect",
                    transaction.getError("DeactivateMessageInstanceIncorrect").getText());
        }
    }

    /**
     * Path for action id "03". It hex-decodes the body into text, checks its fields and crypto
     * application, records serial number and domain, stores the message for createResultTask, and
     * shows the detail screen.
     */
    private void handleTransactionMessage(ActivationInfo activationInfo) throws ControllerException {

        checkLicense(activationInfo.name, (byte) 3);

        String message = SecureChannelUtils.getMessageBody(activationInfo, transaction);
        // Bytes are turned into text with the platform default charset.
        String validationString = new String(CryptoUtil.hexToBytes(message));
        // The decoded body must have exactly six ';'-separated fields. Field 1 is the transaction's
        // name, field 2 the serial number, field 3 the crypto index, field 4 the data shown and
        // field 5 the default domain; field 0 is unused here. Integer.parseInt throws
        // NumberFormatException on a non-numeric index, and that exception is not turned into a
        // ControllerException.
        String[] validationElements = validationString.split(";");
        // String.split drops trailing empty strings. So "a;b;c;d;e;f" gives six fields, while
        // "a;b;c;d;e;" gives five and is rejected.
        if (validationElements.length != 6) {
            throw new ControllerException("TransactionMessageNotValid",
                    transaction.getError("TransactionMessageNotValid").getText());
        }

        serialNumber = validationElements[2];
        cryptoIndex = Integer.parseInt(validationElements[3]);
        defaultDomain = validationElements[5];

        // Check crypto application index
        ServiceResult.DataFieldSpec cryptoInfo = AbstractStorageManager.getActiveCryptoInfo().findRecord(cryptoIndex);
        // The crypto record must be well formed. When a scored response is wanted, it must also
        // support secure channel. The exception here carries only a message, with no error code.
        if (!RandomBytes.isWellFormed(cryptoInfo) || (transaction.isGenerateResponseWithScore() && !cryptoInfo.supportsSecureChannel())) {
            throw new ControllerException("Integration issue: crypto application is not a secure channel application");
        }

        transaction.setSerialNumber(serialNumber);

        // Saved under the NOTIFICATION origin, which is where createResultTask reads it back.
        ContextDataManager.setValue(
                activationInfo,
                ContextDataManager.Type.SECURE_CHANNEL_MESSAGE,
                ContextDataManager.Origin.NOTIFICATION
        );

        // The account is named by its user identifier, or else by its serial number
        String user = AppController.getInstance().getCurrentActivation().getUserId();
        // For example, an empty or null user id shows the serial number from field 2, while "jdoe"
        // shows "jdoe".
        session.setEnvelope(MessageFactory.createDetailMessage(transaction, validationElements[1],
                CryptoUtil.isNullOrEmpty(user) ? serialNumber : user, validationElements[4]));
    }

    /**
     * The action id is read from the context, not taken from the field. "03" shows the message
     * details and "05" shows the response. Any other value, including null, is rejected as
     * TransactionMessageNotValid.
     */
    private void dispatchActionId(ActivationInfo activationInfo) throws ControllerException {
        actionId = (String) ContextDataManager.get(
                ContextDataManager.Type.SECURE_CHANNEL_ACTION_ID, ContextDataManager.Origin.NOTIFICATION);
        if ("03".equals(actionId)) {
            handleTransactionMessage(activationInfo);
        } else if ("05".equals(actionId)) {
            handleTransactionResponse(activationInfo);
        } else {
            throw new ControllerException("TransactionMessageNotValid",
                    transaction.getError("TransactionMessageNotValid").getText());
        }
    }

    /**
     * Used when there is no challenge. A message that needs no response goes straight to
     * sendResult. In display-only sessions, or when the flags ask for confirmation only, a
     * confirmation is shown. Every other case computes the OTP at once.
     */
    private void handleSecureMessage(ActivationInfo activationInfo) throws ControllerException {

        MessageFlags messageFlags = prepareMessage(activationInfo);

        if (messageFlags.needsResponse()) {
            if (SessionRules.isDisplayOnly()) {
                showSecureMessage(activationInfo, messageFlags);
            } else {
                if (messageFlags.hasConfirmation()) {
                    if (messageFlags.isConfirmationOnly()) {
                        showSecureMessage(activationInfo, messageFlags);
                    } else {
                        handleTransactionFlow(activationInfo, messageFlags);
                    }
                } else {
                    handleTransactionFlow(activationInfo, messageFlags);
                }
            }
        } else {
            // The null output is only passed together with needsResponse false, so sendResult
            // takes its result-screen branch and never builds a request with it.
            sendResult(activationInfo, messageFlags, null);
        }
    }

    /**
     * Path for action id "05". It validates the message through prepareMessage, keeps its crypto
     * index for createResultTask, stores the message and shows the response screen.
     */
    private void handleTransactionResponse(ActivationInfo activationInfo) throws ControllerException {
        checkLicense(activationInfo.name, (byte) 3);

        try {
            MessageFlags messageFlags = prepareMessage(activationInfo);
            cryptoIndex = messageFlags.getCryptoIndex();
            ContextDataManager.setValue(activationInfo,
                    ContextDataManager.Type.SECURE_CHANNEL_MESSAGE,
                    ContextDataManager.Origin.NOTIFICATION);
            session.setEnvelope(MessageFactory.createResponseMessage(transaction, messageFlags));
        } catch (ControllerException e) {
            // A TransactionMessageNotValid from parsing is rebuilt with this transaction's error
            // text. Every other ControllerException passes through unchanged.
            if (e.getCode().equals("TransactionMessageNotValid")) {
                throw new ControllerException("TransactionMessageNotValid", transaction.getError("TransactionMessageNotValid").getText());
            } else {
                throw e;
            }
        }
    }

    /**
     * Runs after the user confirms a detail or wait screen. It computes the OTP from the stored
     * message and the saved cryptoIndex, then removes the stored message. It fills the detail
     * action's placeholders and marks the flow as awaiting validation. The caller executes the
     * task.
     */
    private ResultMessageTask createResultTask() throws ControllerException, CancelledException {
        // Get the OTP (or response)
        ActivationInfo activationInfo = (ActivationInfo) ContextDataManager.get(
                ContextDataManager.Type.SECURE_CHANNEL_MESSAGE,
                ContextDataManager.Origin.NOTIFICATION);
        SignedOutput sdkOutput = SecureChannelUtils.computeOtp(session.getLabel(2), transaction, activationInfo, cryptoIndex, transaction.isGenerateResponseWithScore());
        ContextDataManager.clear(ContextDataManager.Type.SECURE_CHANNEL_MESSAGE);

        // Replace text variables
        HttpRequest request = transaction.getDetailAction().copy();
        StringUtils.replaceInMessage(request, "%_OTP_%", sdkOutput.getResponse());
        StringUtils.replaceInMessage(request, "%_Challenge_%", challenge);
        String user = AppController.getInstance().getCurrentActivation().getUserId();
        if (user != null) {
            // For example, "jdoe@sales" gives identifier "jdoe" and domain "sales", and "jdoe"
            // uses defaultDomain. With "a@b@c" only "a" and "b" are used. A null user leaves both
            // placeholders unreplaced.
            String[] elements = user.split("@");
            if (elements.length > 1) {
                StringUtils.replaceInMessage(request, "%_UserIdentifier_%", elements[0]);
                StringUtils.replaceInMessage(request, "%_Domain_%", elements[1]);
            } else {
                StringUtils.replaceInMessage(request, "%_UserIdentifier_%", elements[0]);
                StringUtils.replaceInMessage(request, "%_Domain_%", defaultDomain);
            }
        }

        ResultMessageTask task = new ResultMessageTask(session, transaction, request);
        awaitingValidation = true;
        return task;
    }

    /**
     * Rejection path for result 31 on the detail screen. It fills the deny action's %_Challenge_%
     * with the owner of the activation info rebuilt from the hex of the challenge.
     */
    private ResultMessageTask createChallengeTask() throws ControllerException {
        // Replace text variables
        HttpRequest request = transaction.getDenyAction().copy();

        ActivationInfo activationInfo = null;
        try {
            // The challenge string is converted back into an activation info whose owner fills
            // the rejection request. If challenge is null, getBytes throws a NullPointerException.
            activationInfo = DigipassAuthManager.getActivationInfo(
                    AppController.getInstance().getCurrentActivation(),
                    CryptoUtil.bytesToHex(challenge.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so getBytes does not reach this
            // branch in practice.
            throw new ControllerException("TransactionMessageNotValid",
                    transaction.getError("TransactionMessageNotValid").getText());
        }
        StringUtils.replaceInMessage(request, "%_Challenge_%", activationInfo.owner);

        return new ResultMessageTask(session, transaction, request);
    }

    /**
     * Screen 47: result 17 starts validation with the computed OTP, and any other result returns
     * home.
     */
    private void handleWaitResult(int result) throws ControllerException {
        try {
            if (result != 17) {
                finish();
                AppController.getInstance().goHome();
            } else {
                BackgroundTask task = createResultTask();

                String waitMsg = transaction.getLabel("ValidationWaitMessage").getText();
                task.execute(ResultMessageTask.class.getName(), waitMsg, "ValidationWaitMessage");
            }
        } catch (CancelledException e) {
            onCancel();
        }
    }

    /**
     * Screen 39: result 0 declines. The host gets a cancel in host mode, otherwise the app goes
     * home. Any other result accepts. The message is decoded again from the stored owner string,
     * its OTP is computed, and it is delivered as in handleTransactionFlow.
     */
    private void handleConfirmationResult(int result) throws ControllerException {
        if (result == 0) {
            finish();
            if (hostMode) {
                AutoLaunchManager.getInstance().sendCancel();
            } else {
                AppController.getInstance().goHome();
            }
        } else {
            try {
                // Recompute result from the message as received: reading it decrypted the stored one in place
                ActivationInfo activationInfo = SdkBridge.getDeviceInfo(((ActivationInfo)
                        ContextDataManager.get(ContextDataManager.Type.SECURE_CHANNEL_MESSAGE)).owner).getActivationInfo();
                MessageFlags messageFlags = SecureChannelUtils.parseMessage(activationInfo, transaction);
                SignedOutput sdkOutput = SecureChannelUtils.computeOtp(session.getLabel(2), transaction, activationInfo, messageFlags.getCryptoIndex(), transaction.isGenerateResponseWithScore());

                if (hostMode) {
                    finish();
                    AutoLaunchManager.getInstance().sendOtp(sdkOutput.getResponse());
                } else {
                    sendResult(activationInfo, messageFlags, sdkOutput);
                }
            } catch (ControllerException e) {
                // Password errors are shown in a popup instead of being returned to the host
                if ("PasswordEmpty".equals(e.getCode()) || "PasswordCharactersNotAlphanumeric".equals(e.getCode()) || "PasswordCharactersNotNumeric".equals(e.getCode()) || "PasswordTooShort".equals(e.getCode()) || "PasswordWrong".equals(e.getCode())) {
                    // onAction reads this flag to show the error as a popup instead of sending it
                    // to the host.
                    passwordError = true;
                }
                throw e;
            } catch (CancelledException e) {
                onCancel();
            }
        }
    }

    /**
     * Screen 46: 30 validates, 31 rejects, and anything else returns home. Validation in
     * display-only sessions only shows the validation screen, with no request sent.
     */
    private void handleDetailResult(int result) throws ControllerException {
        try {
            BackgroundTask task;
            String waitMsg;
            String tag;

            if (result == 30) {
                if (SessionRules.isDisplayOnly()) {
                    AppController.getInstance().prepareMessageView();
                    session.setEnvelope(MessageFactory.createValidation(transaction));
                } else {
                    task = createResultTask();
                    waitMsg = transaction.getLabel("ValidationWaitMessage").getText();
                    tag = "ValidationWaitMessage";
                    task.execute(ResultMessageTask.class.getName(), waitMsg, tag);
                }
            } else if (result == 31) {
                task = createChallengeTask();

                waitMsg = transaction.getLabel("RejectionWaitMessage").getText();
                tag = "RejectionWaitMessage";
                task.execute(ResultMessageTask.class.getName(), waitMsg, tag);
            } else {
                finish();
                AppController.getInstance().goHome();
            }
        } catch (CancelledException e) {
            onCancel();
        }
    }

    /**
     * Screen 40: 29 exits the app. In host mode, 0 reports a cancel and any other result reports
     * an empty OTP. Outside host mode, a session that requires authentication on close is closed
     * without finishing the flow. Otherwise the flow ends and goes home.
     */
    private void handleCloseResult(int result) throws ControllerException {
        if (result == 29) {
            finish();
            AppController.getInstance().exitApp(false);
        } else {
            if (hostMode) {
                finish();
                if (result == 0) {
                    AutoLaunchManager.getInstance().sendCancel();
                } else {
                    AutoLaunchManager.getInstance().sendOtp("");
                }
            } else {
                if (SessionRules.isAuthenticationEnabled() && SessionRules.isAuthenticationOnClose()) {
                    session.close();
                } else {
                    finish();
                    AppController.getInstance().goHome();
                }
            }
        }
    }

    /**
     * Fills the detail action with the raw message owner string and the OTP. sdkOutput must be
     * non-null here.
     */
    private HttpRequest buildRequest(ActivationInfo activationInfo, SignedOutput sdkOutput) {
        // Replace text variables
        HttpRequest request = transaction.getDetailAction().copy();
        StringUtils.replaceInMessage(request, "%_SecureChannelMessage_%", activationInfo.owner);
        StringUtils.replaceInMessage(request, "%_OTP_%", sdkOutput.getResponse());
        return request;
    }

    /**
     * Shows a result screen when no response is needed or the transaction is not validated.
     * Otherwise the filled request either runs as an internal validation task or opens as a URL
     * and ends the flow.
     */
    private void sendResult(ActivationInfo activationInfo, MessageFlags messageFlags, SignedOutput sdkOutput) throws ControllerException {
        if (!messageFlags.needsResponse() || !transaction.isValidated()) {
            session.setEnvelope(MessageFactory.createResult(
                    transaction,
                    messageFlags,
                    sdkOutput,
                    hostMode,
                    transaction.getResponsePattern(),
                    transaction.getBackground(),
                    transaction.getHint()));
        } else {
            HttpRequest request = buildRequest(activationInfo, sdkOutput);

            if (transaction.isInternalValidation()) {
                // Internal validation: run the result task
                internalValidation = true;
                BackgroundTask task = new ResultMessageTask(session, transaction, request);

                String waitMsg = transaction.getLabel("InternalValidationWaitMessage").getText();
                task.execute(ResultMessageTask.class.getName(), waitMsg, "InternalValidationWaitMessage");
            } else {
                AppController.getInstance().openUrl(request);
                finish();
            }
        }
    }

    /**
     * Returns the instance number read from a secure message, which handleDeactivation compares
     * with the stored sequence number.
     */
    private int parseCode(String message) throws ControllerException {

        try {
            return SecureMessageReader.parse(message).getInstanceNumber();
        } catch (SecureMessagingSDKException e) {
            throw new ControllerException("DeactivateMessageNotValid",
                    transaction.getError("DeactivateMessageNotValid").getText());
        }
    }

    /**
     * Shared check for messages that are read through their flags. It switches to the user whose
     * label matches, parses the flags, and requires a usable crypto application for the flagged
     * index. A bad index throws TransactionMessageCryptoApplicationIndexIncorrect.
     */
    private MessageFlags prepareMessage(ActivationInfo activationInfo) throws ControllerException {

        checkLicense(activationInfo.name, (byte) 3);

        MessageFlags messageFlags = SecureChannelUtils.parseMessage(activationInfo, transaction);

        // Check crypto application index
        ServiceResult.DataFieldSpec cryptoInfo = AbstractStorageManager.getActiveCryptoInfo().findRecord(messageFlags.getCryptoIndex());
        if (!RandomBytes.isWellFormed(cryptoInfo) || (transaction.isGenerateResponseWithScore() && !cryptoInfo.supportsSecureChannel())) {
            throw new ControllerException("TransactionMessageCryptoApplicationIndexIncorrect",
                    transaction.getError("TransactionMessageCryptoApplicationIndexIncorrect").getText());
        }

        return messageFlags;
    }

    /**
     * Finds the first stored user whose crypto info label exactly equals label, and makes it the
     * current activation. Later steps that read the current activation rely on this side effect.
     * Type 3 failures use the transaction error code, and any other type uses the deactivation
     * code.
     */
    private void checkLicense(String label, byte messageType) throws ControllerException {

        // Look for the stored user whose label matches the message
        List<TransactionData> users = AbstractStorageManager.getInstance().getData().getItems();
        TransactionData match = null;
        // The loop stops at the first match, so when two users share a label the earlier one is
        // chosen.
        for (int i = 0; i < users.size() && match == null; ++i) {
            TransactionData user = users.get(i);
            FadParser cryptoInfo = AbstractStorageManager.createCryptoInfo(user);
            // Users without crypto info are skipped. The comparison is case-sensitive.
            if (cryptoInfo != null && label.compareTo(cryptoInfo.getLabel()) == 0) {
                match = user;
            }
        }
        if (match == null) {
            if (messageType == 3) {
                throw new ControllerException("TransactionMessageLicenseIncorrect",
                        transaction.getError("TransactionMessageLicenseIncorrect").getText());
            } else {
                throw new ControllerException("DeactivateMessageLicenseIncorrect",
                        transaction.getError("DeactivateMessageLicenseIncorrect").getText());
            }
        }

        // Switch to the correct user
        AppController.getInstance().setCurrentActivation(match);
    }

    /**
     * Requests authentication first when a password is required and a scored response is wanted.
     * Otherwise the flow starts directly.
     */
    @Override
    public void onNext() {
        if (SessionRules.isPasswordRequired() && transaction.isGenerateResponseWithScore()) {
            requestAuthentication();
        } else {
            onStart();
        }
    }

    /**
     * Also called from the CancelledException handlers. Nothing happens while the controller is
     * locked. On screen 39, every stored user is removed and the session closed only when the
     * first user's crypto info is sealed; otherwise the screen stays. Screen 38 returns to the
     * start screen. Screen 47 stays unless validation is awaited. Every other screen goes home.
     */
    @Override
    public void onCancel() {
        try {
            if (internalValidation) {
                finish();
                AppController.getInstance().goHome();
            } else {
                if (AppController.getInstance().locked) return;
                if (session.getCount() == 39) {
                    if (AbstractStorageManager.createCryptoInfo(AbstractStorageManager.getInstance()
                            .getData().getItems().get(0)).isSealed()) {
                        AbstractStorageManager.getInstance().getData().getItems().clear();
                        AbstractStorageManager.getInstance().save();
                        session.close();
                    }
                } else if (session.getCount() == 38) {
                    session.setEnvelope(MessageFactory.createStart(transaction));
                } else if (session.getCount() != 47 || awaitingValidation) {
                    finish();
                    AppController.getInstance().goHome();
                }
                awaitingValidation = false;
            }
        } catch (ControllerException e) {
            session.setCallback(PopupFactory.createErrorDialog(e));
        }
    }

    /**
     * Acts only on screen 38 while the controller is unlocked. Result 17 processes the current
     * activation, saves, and clears it, then shows the user list if any users remain, or else the
     * first-launch screen. Any other result shows the user list.
     */
    @Override
    public void onFingerprintResult(int result) {
        try {
            if (!AppController.getInstance().locked && session.getCount() == 38) {
                if (result == 17) {
                    AbstractStorageManager.getInstance().getData().processItem(AppController.getInstance().getCurrentActivation());
                    AbstractStorageManager.getInstance().save();
                    AppController.getInstance().setCurrentActivation(null);
                    if (AbstractStorageManager.getInstance().getData().getItems().size() > 0) {
                        finish();
                        AppController.getInstance().showUserList();
                    } else {
                        finish();
                        AppController.getInstance().showFirstLaunch(false);
                    }
                } else {
                    finish();
                    AppController.getInstance().showUserList();
                }
            }
        } catch (ControllerException e) {
            session.setCallback(PopupFactory.createErrorDialog(e));
        }
    }

    /**
     * Routes the screen result by screen id, and ignores unlisted ids. Errors go to the host in
     * host mode unless they are password errors. Those, and all errors outside host mode, appear
     * as a popup on the controller's current session when one exists.
     */
    @Override
    public void onAction(int result) {
        try {
            switch (session.getCount()) {
                case 38:
                    handleStep(result);
                    break;
                case 39:
                    handleConfirmationResult(result);
                    break;
                case 47:
                    handleWaitResult(result);
                    break;
                case 46:
                    handleDetailResult(result);
                    break;
                case 40:
                    handleCloseResult(result);
                    break;
            }
        } catch (ControllerException e) {
            if (hostMode && !passwordError) {
                finish();
                AutoLaunchManager.getInstance().sendError(e);
            } else {
                passwordError = false;
                if (AppController.getInstance() != null && AppController.getInstance().getSession() != null) {
                    AppController.getInstance().getSession().setCallback(PopupFactory.createErrorDialog(e));
                }
            }
        }
    }

    /**
     * In detail mode, the action id is stored so dispatchActionId can read it back, and
     * SecureChannelTask is launched with the active label and challenge. Otherwise the current
     * activation is cleared so checkLicense can pick one. Host mode then processes hostMessage at
     * once, and other modes show the start screen.
     */
    @Override
    protected void onStart() {
        try {
            if (detailMode) {

                ContextDataManager.setValue(
                        actionId,
                        ContextDataManager.Type.SECURE_CHANNEL_ACTION_ID,
                        ContextDataManager.Origin.NOTIFICATION
                );

                BackgroundTask task = new SecureChannelTask(
                        session, transaction, AbstractStorageManager.getActiveCryptoInfo().getLabel(), challenge);

                String waitMsg = transaction.getLabel("DetailWaitMessage").getText();

                task.execute(SecureChannelTask.class.getName(), waitMsg, "DetailWaitMessage");

            } else {
                AppController.getInstance().setCurrentActivation(null);
                if (hostMode) {
                    handleStep(17);
                } else {
                    session.setEnvelope(MessageFactory.createStart(transaction));
                }
            }
        } catch (ControllerException e) {
            if (hostMode) {
                finish();
                AutoLaunchManager.getInstance().sendError(e);
            } else {
                // A camera permission error shows a dialog with an option and keeps the flow open.
                // Every other error ends the flow after the dialog.
                if ("CameraPermissionRequired".equals(e.getCode())) {
                    session.setCallback(PopupFactory.createErrorDialogWithOption(e, true));
                } else {
                    session.setCallback(PopupFactory.createErrorDialog(e));
                    finish();
                }
            }
        }
    }

    /**
     * Result 0 cancels. Otherwise the message is taken from the SERVER context in detail mode,
     * from hostMessage in host mode, or from session label 12. It is decoded, and its sub type
     * picks activation (0), deactivation (2) or transaction (3).
     */
    public void handleStep(int result) throws ControllerException {

        if (result == 0) {
            finish();
            AppController.getInstance().goHome();
        } else {
            DeviceInfo deviceInfo = SdkBridge.getDeviceInfo(
                    detailMode ?
                            (String) ContextDataManager.get(ContextDataManager.Type.SECURE_CHANNEL_MESSAGE, ContextDataManager.Origin.SERVER) :
                            (hostMode ?
                                    hostMessage :
                                    session.getLabel(12)));

            // A non-zero SDK return code becomes a transaction-type error built from that code.
            if (deviceInfo.getReturnCode() != 0) {
                throw new ControllerException(DigipassAuthManager.buildErrorFromCode(transaction, deviceInfo.getReturnCode(), (byte) 3));
            }

            ActivationInfo activationInfo = deviceInfo.getActivationInfo();
            // Host mode handles transaction messages only.
            if (hostMode && activationInfo.subType != 3) {
                throw new ControllerException("TransactionMessageNotValid", transaction.getError("TransactionMessageNotValid").getText());
            }

            switch (activationInfo.subType) {
                case 0:
                    // Activation message: get the domain name
                    String domain = AppContext.getInstance().getActivationFlow().getActivationIdForSecureChannelAction();
                    if (domain == null) {
                        throw new ControllerException(
                                "TransactionMessageNotValid",
                                transaction.getError("TransactionMessageNotValid").getText());
                    }

                    // Check the stored activations for the same domain
                    List<BaseActivation> activations = AppContext.getInstance().getActivationFlow().getActivations();
                    for (BaseActivation baseActivation : activations) {
                        // Comparison ignores case, so "Corp" matches "corp". A matching activation
                        // whose license activation is finished rejects the message.
                        if (baseActivation.getId().toLowerCase().equals(domain.toLowerCase())) {
                            MultiDeviceActivation multiDeviceActivation = (MultiDeviceActivation) baseActivation;
                            if (multiDeviceActivation.getLicenseActivation().isFinished()) {
                                throw new ControllerException("TransactionMessageImageNotValid", transaction.getError("TransactionMessageImageNotValid").getText());
                            }
                        }
                    }

                    // Index of this transaction
                    List<Object> transactions = AppContext.getActivationSettings().getApplicationList().getApplications();
                    // indexOf compares with equals and gives -1 when the transaction is not in the
                    // list.
                    int transactionIndex = transactions.indexOf(transaction);

                    // Activate
                    AppController.getInstance().activate(activationInfo, domain, session, transactionIndex);

                    break;

                case 2:
                    // Deactivation message
                    handleDeactivation(activationInfo);

                    // The deactivation popup appears only after the license and instance checks
                    // pass.
                    session.setConfig(PopupFactory.createDeactivationPopup(transaction));
                    break;

                case 3:
                    // Transaction message
                    challenge = (String) ContextDataManager.get(
                            ContextDataManager.Type.CHALLENGE_KEY, ContextDataManager.Origin.SERVER);
                    // A non-empty challenge means the action id decides the path. A null or empty
                    // one means the message flags decide it.
                    if (!CryptoUtil.isNullOrEmpty(challenge)) {
                        dispatchActionId(activationInfo);
                    } else {
                        handleSecureMessage(activationInfo);
                    }
                    break;

                default:
                    throw new ControllerException("TransactionMessageNotValid", transaction.getError("TransactionMessageNotValid").getText());
            }
        }
    }

    /**
     * Switches the flow to host mode for good, since nothing here clears the flag.
     */
    public void setHostMessage(String hostMessage) {
        hostMode = true;
        this.hostMessage = hostMessage;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    /**
     * Must be called before onStart for the detail path to run.
     */
    public void setDetailMode() {
        detailMode = true;
    }
}
