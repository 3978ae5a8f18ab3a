package com.cyvevex.dp4mobile.common.models.action;

import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.config.form.Form;

/**
 * Form used to represent the transaction data signing.
 */
public class TransactionDataSigning extends Form {

    /**
     * Boolean indicating if the transaction is signed.
     */
    private boolean signed;

    /**
     * Boolean indicating if the transaction is denied.
     */
    private boolean denied;

    /**
     * Action used for the pending transactions.
     */
    private HttpRequest pendingAction;

    /**
     * Template.
     */
    private String template;

    private String title4;

    /**
     * Sign action.
     */
    private HttpRequest signAction;

    /**
     * Boolean indicating if automatic validation is enabled.
     */
    private boolean autoSign;

    /**
     * Boolean indicating if the signing is finished.
     */
    private boolean finished;

    /**
     * Boolean indicating if the pending transaction has been checked.
     */
    private boolean checked;

    /**
     * Nb of pending transactions.
     */
    private int pendingCount;

    /**
     * Options.
     */
    private ActionOptions options;

    /**
     * Selected index.
     */
    private int selectedIndex;

    /**
     * Not signed, denied, finished or checked at the start; the two requests and the options
     * object are created non-null.
     */
    public TransactionDataSigning() {
        super("Transaction Data Signing", "Transaction Data Signing");
        signed = false;
        denied = false;
        finished = false;

        pendingAction = new HttpRequest();
        signAction = new HttpRequest();
        autoSign = false;
        options = new ActionOptions();
        // Pending is switched on in these options, unlike the ActionOptions default of false.
        options.setPending(true);
        checked = false;
        template = "%_SerialNumber_% %_TDSActionID_%%_SecureChannelActionID_%";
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

        addDynamic("TDSList");
        addDynamic("TDSDetails");
        addDynamic("ResultResponse");
        addDynamic("ResultHostCode");
        addDynamic("SerialNumber");
        addDynamic("Title");
        addDynamic("Keys");
        addDynamic("Values");
        addDynamic("FreeText");
        // Unlike the other forms shown, which add their buttons together, this one adds Accept,
        // Deny and Fallback after the error list; the keys are what matter, not the order they
        // were added in.
        addButton("Action", "Go Online!");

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
        // %_ErrorCode_% is filled with the server's failure code when the message is shown.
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

    public boolean isSigned() {
        return signed;
    }

    public boolean isDenied() {
        return denied;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isAutoSign() {
        return autoSign;
    }

    /**
     * Stored as given, with no link to the number of items in the TDSList slot.
     */
    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public void setDenied(boolean denied) {
        this.denied = denied;
    }

    public void setTitle4(String title4) {
        this.title4 = title4;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * selectedIndex is not given a starting value, so it begins at 0 by Java default;
     * ApplicationList starts its own at -1 instead.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setAutoSign(boolean autoSign) {
        this.autoSign = autoSign;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public String getTitle4() {
        return title4;
    }

    public String getTemplate() {
        return template;
    }

    public ActionOptions getOptions() {
        return options;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public HttpRequest getSignAction() {
        return signAction;
    }
}
