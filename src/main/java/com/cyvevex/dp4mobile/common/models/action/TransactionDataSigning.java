/*
 * Holds the configuration of a transaction data signing form: requests for pending transactions
 * and for rejection, one ActionOptions object, and separate score flags and crypto application
 * indexes for authentication and signature. It also holds rejectable, popup and secure channel
 * flags, a template and an id. The constructor sets the defaults and marks a response pattern as
 * given in the options. It then passes labels, dynamic entries, buttons and errors to the Form
 * base methods by key. The remaining methods each read or write a single field with no checks, so
 * they can be called in any order.
 */
package com.cyvevex.dp4mobile.common.models.action;

import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.config.form.Form;

/**
 * Form used to represent the transaction data signing.
 */
public class TransactionDataSigning extends Form {

    /**
     * Boolean indicating if the authentication response is generated with the score.
     */
    private boolean generateResponseWithScoreForAuthentication;

    /**
     * Boolean indicating if the signature response is generated with the score.
     */
    private boolean generateResponseWithScoreForSignature;

    /**
     * Action used for the pending transactions.
     */
    private HttpRequest pendingAction;

    /**
     * Template.
     */
    private String template;

    /**
     * Not set by the constructor, so getId returns null until setId is called.
     */
    private String id;

    /**
     * Rejection action.
     */
    private HttpRequest rejectionAction;

    /**
     * Boolean indicating if a rejection is given.
     */
    private boolean rejectable;

    /**
     * Boolean indicating if a popup is displayed.
     */
    private boolean displayPopup;

    /**
     * Boolean indicating if the transaction is a secure channel transaction.
     */
    private boolean secureChannelTransaction;

    /**
     * Crypto application index of the authentication.
     */
    private int authenticationCryptoAppIndex;

    /**
     * Options.
     */
    private ActionOptions options;

    /**
     * Crypto application index of the signature.
     */
    private int signatureCryptoAppIndex;

    /**
     * No score, popup or secure channel at the start; the two requests and the options object are
     * created non-null.
     */
    public TransactionDataSigning() {
        // Same text twice, as in SecureTransaction's constructor.
        super("Transaction Data Signing", "Transaction Data Signing");
        generateResponseWithScoreForAuthentication = false;
        generateResponseWithScoreForSignature = false;
        displayPopup = false;

        // Both requests are created once here and never replaced, since the class has no setter
        // for either, so their getters never return null.
        pendingAction = new HttpRequest();
        rejectionAction = new HttpRequest();
        // Rejectable starts false even though a rejection request always exists; the two are set
        // independently.
        rejectable = false;
        // No setter replaces options, so this object lasts as long as the form and callers change
        // it in place through getOptions.
        options = new ActionOptions();
        // A response pattern is marked as given in these options, unlike the ActionOptions default
        // of false.
        options.setResponsePatternSet(true);
        secureChannelTransaction = false;
        // Assigned directly rather than through setTemplate; the string is the same default that
        // SecureTransaction uses.
        template = "%_SerialNumber_% %_TDSActionID_%%_SecureChannelActionID_%";
        // The three TDSChoice labels give the answers Always, Never and Choose later for the
        // question in TDSChoiceMessage.
        addLabel("TDSChoiceMessage", "Do you want to check your pending transactions at launch?");
        addLabel("TDSChoiceAlways", "Always");
        addLabel("TDSChoiceNever", "Never");
        addLabel("TDSChoiceLater", "Choose later");
        addLabel("GetTDSListWaitMessage", "Retrieving pending transactions, please wait...");
        addLabel("ResultResponse", "Generated response:");
        addLabel("ResultHostCode", "Server response:");
        addLabel("SerialNumber", "Serial number: ");
        addLabel("ResultRemainingTime", "Remaining time");
        addLabel("ClipboardCopyResponse", "Response copied to clipboard");
        addLabel("ClipboardCopyHostCode", "Server response copied to clipboard");
        addLabel("ClipboardCopySerial", "Serial copied to clipboard");
        addLabel("TransactionRejectionWaitMessage", "Rejecting the transaction, please wait...");
        addLabel("TransactionValidationtWaitMessage", "Validating the transaction, please wait...");
        addLabel("ReceivedHostCode", "Server response: ");
        addLabel("BiometricFingerprintRecognitionDescriptionMessage", "Please authenticate using fingerprint recognition to protect your DIGIPASS");
        addLabel("BiometricFaceRecognitionDescriptionMessage", "Please authenticate using face recognition to protect your DIGIPASS");
        addLabel("BiometricFingerprintRecognitionFallbackDescriptionMessage", "Please authenticate using your DIGIPASS password.");
        addLabel("BiometricFaceRecognitionFallbackDescriptionMessage", "Please authenticate using your DIGIPASS password.");
        addLabel("WarningMessage", "Please read carefully the transaction before validating");
        addLabel("PressOkMessage", "Press Ok to confirm");

        // Title, Keys, Values and FreeText are added here without a color, unlike
        // SecureTransaction, which pairs each of them with a ColorPalette color.
        addDynamic("TDSList");
        addDynamic("TDSDetails");
        addDynamic("ResultResponse");
        addDynamic("ResultHostCode");
        addDynamic("SerialNumber");
        addDynamic("Title");
        addDynamic("Keys");
        addDynamic("Values");
        addDynamic("FreeText");
        // Only Action is added before the errors; Accept, Deny and Fallback are added after them
        // at the end of the constructor.
        addButton("Action", "Go Online!");

        // The eight DataFieldNTooShort texts and the two data field errors after them repeat
        // ActionModel's wording as separate strings, so changing one form's text does not change
        // the other's.
        addError("TDSListEmpty", "No transaction pending.");
        addError("TransactionMessageImageNotValid", "This image is not a relevant transaction message image.");
        addError("TDSInvalidDataFields", "The data fields contained in the transaction are invalid.");
        addError("TDSInvalidDataFieldsNumber", "The number of data fields in the transaction is invalid.");
        addError("DataField1TooShort", "The minimal length for first data field is %_MinLength_%.");
        addError("DataField2TooShort", "The minimal length for second data field is %_MinLength_%.");
        addError("DataField3TooShort", "The minimal length for third data field is %_MinLength_%.");
        addError("DataField4TooShort", "The minimal length for fourth data field is %_MinLength_%.");
        addError("DataField5TooShort", "The minimal length for fifth data field is %_MinLength_%.");
        addError("DataField6TooShort", "The minimal length for sixth data field is %_MinLength_%.");
        addError("DataField7TooShort", "The minimal length for seventh data field is %_MinLength_%.");
        addError("DataField8TooShort", "The minimal length for eighth data field is %_MinLength_%.");
        addError("DataFieldsNotContiguous", "One of the data fields is empty between two non empty data fields.");
        addError("DataFieldsCharactersInvalid", "One of the data fields contains invalid characters.");
        // %_ErrorCode_% stays in the text as a placeholder, like %_MinLength_% above.
        addError("InternalValidationError", "Server validation failed : %_ErrorCode_%.");
        addError("BiometricFingerprintRecognitionAuthenticationFailed", "Authentication Failed.");
        addError("BiometricFaceRecognitionAuthenticationFailed", "Authentication Failed.");

        addButton("Accept", "Accept");
        addButton("Deny", "Deny");
        addButton("Fallback", "Fallback");
    }

    public HttpRequest getPendingAction() {
        return pendingAction;
    }

    /**
     * False until its setter is called; the signature score flag is kept in a separate field.
     */
    public boolean isGenerateResponseWithScoreForAuthentication() {
        return generateResponseWithScoreForAuthentication;
    }

    public boolean isGenerateResponseWithScoreForSignature() {
        return generateResponseWithScoreForSignature;
    }

    public boolean isDisplayPopup() {
        return displayPopup;
    }

    public boolean isSecureChannelTransaction() {
        return secureChannelTransaction;
    }

    public boolean isRejectable() {
        return rejectable;
    }

    /**
     * Stored as given, with no check against the crypto applications.
     */
    public void setAuthenticationCryptoAppIndex(int authenticationCryptoAppIndex) {
        this.authenticationCryptoAppIndex = authenticationCryptoAppIndex;
    }

    public void setGenerateResponseWithScoreForAuthentication(boolean generateResponseWithScoreForAuthentication) {
        this.generateResponseWithScoreForAuthentication = generateResponseWithScoreForAuthentication;
    }

    public void setGenerateResponseWithScoreForSignature(boolean generateResponseWithScoreForSignature) {
        this.generateResponseWithScoreForSignature = generateResponseWithScoreForSignature;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public void setDisplayPopup(boolean displayPopup) {
        this.displayPopup = displayPopup;
    }

    public void setSecureChannelTransaction(boolean secureChannelTransaction) {
        this.secureChannelTransaction = secureChannelTransaction;
    }

    /**
     * signatureCryptoAppIndex is not given a starting value, so it begins at 0 by Java default.
     */
    public void setSignatureCryptoAppIndex(int signatureCryptoAppIndex) {
        this.signatureCryptoAppIndex = signatureCryptoAppIndex;
    }

    public void setRejectable(boolean rejectable) {
        this.rejectable = rejectable;
    }

    /**
     * Returns 0 until setAuthenticationCryptoAppIndex is called, since the constructor leaves the
     * field at its Java default.
     */
    public int getAuthenticationCryptoAppIndex() {
        return authenticationCryptoAppIndex;
    }

    public String getId() {
        return id;
    }

    public String getTemplate() {
        return template;
    }

    /**
     * Returns the same object each time, so changes made through it, like the response pattern
     * flag set in the constructor, stay on this form.
     */
    public ActionOptions getOptions() {
        return options;
    }

    public int getSignatureCryptoAppIndex() {
        return signatureCryptoAppIndex;
    }

    public HttpRequest getRejectionAction() {
        return rejectionAction;
    }
}
