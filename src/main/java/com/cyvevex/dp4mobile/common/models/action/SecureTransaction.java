/*
 * Holds the configuration of a secure transaction form: requests for accepting, denying and
 * fetching details, a response pattern with its own given-flag, signed, confirmed and validated
 * flags, a timeout, an image format, a display template, a serial number and an id. The
 * constructor gives every field a default. It then passes the form's labels, buttons, styled
 * dynamic entries and errors to the Form base methods, keyed by name. Each accessor after it only
 * reads or writes one field, so no call order is required and no setter checks its argument.
 */
package com.cyvevex.dp4mobile.common.models.action;

import com.cyvevex.dp4mobile.common.models.config.ColorPalette;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.config.form.Form;

/**
 * Form used to represent the secure transaction.
 */
public class SecureTransaction extends Form {

    /**
     * Response pattern.
     */
    private String responsePattern;

    /**
     * Action used to accept the transaction.
     */
    private HttpRequest acceptAction;

    /**
     * Action used to deny the transaction.
     */
    private HttpRequest denyAction;

    /**
     * Secure transaction template.
     */
    private String template;

    /**
     * Serial number.
     */
    private String serialNumber;

    /**
     * Boolean indicating if the transaction is signed.
     */
    private boolean signed;

    /**
     * Boolean indicating if the transaction is confirmed.
     */
    private boolean confirmed;

    /**
     * Boolean indicating if the transaction is validated.
     */
    private boolean validated;

    /**
     * Boolean indicating if the response is generated with the score.
     */
    private boolean generateResponseWithScore;

    /**
     * Image format
     */
    private int imageFormat;

    /**
     * Boolean indicating if a response pattern is given.
     */
    private boolean responsePatternSet;

    /**
     * Timeout.
     */
    private int timeout;

    /**
     * Action used to retrieve additional information.
     */
    private HttpRequest detailAction;

    /**
     * Identifier.
     */
    private String id;

    /**
     * Flag indicating if the validation is internal.
     */
    private boolean internalValidation;

    /**
     * Image format 2 and a 60-second timeout by default, with no response pattern and no internal
     * validation; every HttpRequest starts non-null and the id starts as null.
     */
    public SecureTransaction() {
        // The same text is passed twice to the Form base constructor, as in ActionModel and
        // TransactionDataSigning.
        super("Secure Transaction", "Secure Transaction");
        generateResponseWithScore = false;
        imageFormat = 2;
        responsePatternSet = false;
        timeout = 60;
        // Explicitly null, the same as the Java default, so getId returns null until setId is
        // called.
        id = null;
        internalValidation = false;
        // Created here so getDetailAction returns an empty request rather than null on a new form.
        detailAction = new HttpRequest();

        // The accept and deny requests go through their setters, which only assign, so this is the
        // same as setting the fields directly; both stay non-null unless a caller later passes
        // null.
        setAcceptAction(new HttpRequest());
        setDenyAction(new HttpRequest());
        validated = false;
        setSigned(false);
        setConfirmed(false);
        // A template is a run of %_Name_% placeholders; this default puts a space after the serial
        // number and writes the two action ids back to back, and TransactionDataSigning assigns
        // the identical string.
        setTemplate("%_SerialNumber_% %_TDSActionID_%%_SecureChannelActionID_%");

        // Each label is a key followed by its text; %_InstanceName_%, %_ServiceName_% and
        // %_UserIdentifier_% are left in the texts as placeholders.
        addLabel("WarningMessage", "Please read carefully the transaction before validating");
        addLabel("DeleteInstanceConfirmationMessage", "You are about to definitely destroy your DIGIPASS ‘%_InstanceName_%’. Do you confirm?");
        addLabel("PressOkMessage", "Press Ok to confirm");
        addLabel("ClipboardCopyResponse", "Response copied to clipboard");
        addLabel("ResultRemainingTime", "Remaining time");
        addLabel("BiometricFingerprintRecognitionDescriptionMessage", "Please authenticate using fingerprint recognition to protect your DIGIPASS");
        addLabel("BiometricFaceRecognitionDescriptionMessage", "Please authenticate using face recognition to protect your DIGIPASS");
        addLabel("BiometricFingerprintRecognitionFallbackDescriptionMessage", "Please authenticate using your DIGIPASS password.");
        addLabel("BiometricFaceRecognitionFallbackDescriptionMessage", "Please authenticate using your DIGIPASS password.");
        addLabel("InternalValidationWaitMessage", "Validating the OTP, please wait...");
        addLabel("TransactionAcceptRejectMessage", "Do you want to validate action to ‘%_ServiceName_%’ as %_UserIdentifier_%?");
        addLabel("DetailWaitMessage", "Retrieving information details, please wait...");
        addLabel("RejectionWaitMessage", "Rejecting request, please wait...");
        addLabel("ValidationWaitMessage", "Accepting request, please wait...");
        addLabel("ResultHostCode", "Server response:");
        addLabel("ConfirmationMessage", "You are about to definitely destroy your DIGIPASS '%_InstanceName_%'. Do you confirm?");

        // Five buttons, each with a key equal to its text.
        addButton("Yes", "Yes");
        addButton("No", "No");
        addButton("Fallback", "Fallback");
        addButton("Accept", "Accept");
        addButton("Deny", "Deny");

        // Four dynamic entries are each paired with a ColorPalette color, while ResultResponse
        // below is added without one.
        addDynamicWithStyle("Title", ColorPalette.primaryColor);
        addDynamicWithStyle("Keys", ColorPalette.secondaryColor);
        addDynamicWithStyle("Values", ColorPalette.textColor);
        addDynamicWithStyle("FreeText", ColorPalette.highlightColor);
        addDynamic("ResultResponse");

        // Transaction message errors come first, then the deactivation message errors, then the
        // two biometric failures, which share the same text.
        addError("TransactionMessageImageNotValid", "This image is not a relevant transaction message image.");
        addError("TransactionMessageLicenseIncorrect", "This transaction is not dedicated to your DIGIPASS.");
        addError("TransactionMessageSignatureNotValid", "The message you are scanning has been altered.");
        addError("TransactionMessageNotValid", "The message you are scanning is not valid.");
        addError("TransactionMessageCryptoApplicationIndexIncorrect", "The message you are scanning uses an incorrect crypto application.");
        addError("DeactivateMessageLicenseIncorrect", "The DIGIPASS instance to deactivate is not in this DIGIPASS.");
        addError("DeactivateMessageSignatureNotValid", "The deactivation message signature has been altered.");
        addError("DeactivateMessageInstanceIncorrect", "The DIGIPASS instance you want to delete is not on this device.");
        addError("DeactivateMessageNotValid", "The message you are scanning has been altered.");
        addError("BiometricFingerprintRecognitionAuthenticationFailed", "Authentication Failed.");
        addError("BiometricFaceRecognitionAuthenticationFailed", "Authentication Failed.");
    }

    public HttpRequest getDetailAction() {
        return detailAction;
    }

    /**
     * Null until setSerialNumber is called, since the constructor does not set it.
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * 60 on a new form; setTimeout can change it to any int.
     */
    public int getTimeout() {
        return timeout;
    }

    public boolean isGenerateResponseWithScore() {
        return generateResponseWithScore;
    }

    public boolean isInternalValidation() {
        return internalValidation;
    }

    public boolean isResponsePatternSet() {
        return responsePatternSet;
    }

    /**
     * False on a new form; only setValidated changes it.
     */
    public boolean isValidated() {
        return validated;
    }

    public void setGenerateResponseWithScore(boolean generateResponseWithScore) {
        this.generateResponseWithScore = generateResponseWithScore;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageFormat(int imageFormat) {
        this.imageFormat = imageFormat;
    }

    public void setInternalValidation(boolean internalValidation) {
        this.internalValidation = internalValidation;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public void setResponsePattern(String responsePattern) {
        this.responsePattern = responsePattern;
    }

    /**
     * This flag is separate from the pattern itself: setResponsePattern does not set it, so a
     * caller giving a pattern sets both.
     */
    public void setResponsePatternSet(boolean responsePatternSet) {
        this.responsePatternSet = responsePatternSet;
    }

    /**
     * Any value is stored, including null, after which getAcceptAction returns null instead of the
     * constructor's empty request.
     */
    public void setAcceptAction(HttpRequest acceptAction) {
        this.acceptAction = acceptAction;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public void setDenyAction(HttpRequest denyAction) {
        this.denyAction = denyAction;
    }

    public void setValidated(boolean validated) {
        this.validated = validated;
    }

    public void setDetailAction(HttpRequest detailAction) {
        this.detailAction = detailAction;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Stored as given with no range check, so zero or negative values pass through unchanged.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getId() {
        return id;
    }

    public int getImageFormat() {
        return imageFormat;
    }

    /**
     * Returns the placeholder template from the constructor until setTemplate replaces it.
     */
    public String getTemplate() {
        return template;
    }

    public String getResponsePattern() {
        return responsePattern;
    }

    public HttpRequest getAcceptAction() {
        return acceptAction;
    }

    public HttpRequest getDenyAction() {
        return denyAction;
    }
}
