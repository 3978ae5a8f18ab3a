package com.cyvevex.dp4mobile.common.models.action;

import com.cyvevex.dp4mobile.common.models.config.form.Form;

/**
 * Form used to represent the action.
 */
public class ActionModel extends Form {

    /**
     * Image format of the input data.
     */
    private int imageFormat;

    /**
     * Boolean indicating if a crypto application index is given.
     */
    private boolean cryptoAppIndexSet;

    /**
     * Boolean indicating if the response is generated with the score.
     */
    private boolean generateResponseWithScore;

    /**
     * Identifier.
     */
    private String id;

    /**
     * Array of data fields.
     */
    private DataField[] dataFields;

    /**
     * Crypto application index.
     */
    private int cryptoAppIndex;

    /**
     * Output data of the action.
     */
    private ActionOptions outputData;

    /**
     * Action trigger.
     */
    private int actionTrigger;

    private boolean displayImageContent;

    /**
     * Creates all eight DataField slots up front, so getDataFields always returns eight non-null
     * entries even when fewer fields are in use.
     */
    public ActionModel() {
        super("Action", "Action");

        cryptoAppIndexSet = false;
        generateResponseWithScore = false;
        // The size 8 matches the eight DataFieldN fields and the eight TooShort errors below, and
        // the loops in this class and in setAllDataFieldsInputType; changing one means changing
        // all of them.
        dataFields = new DataField[8];

        for (int i = 0; i < 8; i++) {
            dataFields[i] = new DataField();
        }

        // This form-level image format of 2 is separate from each DataField's own input type, which
        // starts at 0 and changes only through setAllDataFieldsInputType.
        imageFormat = 2;
        displayImageContent = false;
        outputData = new ActionOptions();
        // The action trigger starts at 2, while the ActionOptions created just above starts its
        // timeout at 60; the two values are stored independently.
        actionTrigger = 2;

        addField("DataField1", "Data Field 1", "Enter the first data field value.");
        addField("DataField2", "Data Field 2", "Enter the second data field value.");
        addField("DataField3", "Data Field 3", "Enter the third data field value.");
        addField("DataField4", "Data Field 4", "Enter the fourth data field value.");
        addField("DataField5", "Data Field 5", "Enter the fifth data field value.");
        addField("DataField6", "Data Field 6", "Enter the sixth data field value.");
        addField("DataField7", "Data Field 7", "Enter the seventh data field value.");
        addField("DataField8", "Data Field 8", "Enter the eighth data field value.");

        addLabel("ResultResponse", "Generated response:");
        addLabel("ResultHostCode", "Server response:");
        addLabel("SerialNumber", "Serial number: ");
        addLabel("ResultRemainingTime", "Remaining time");
        addLabel("ClipboardCopyResponse", "Response copied to clipboard");
        addLabel("ClipboardCopyHostCode", "Server response copied to clipboard");
        addLabel("ClipboardCopySerial", "Serial copied to clipboard");
        addLabel("InternalValidationWaitMessage", "Validating the OTP, please wait...");
        addLabel("BiometricFingerprintRecognitionDescriptionMessage", "Please authenticate using fingerprint recognition to protect your DIGIPASS");
        addLabel("BiometricFaceRecognitionDescriptionMessage", "Please authenticate using face recognition to protect your DIGIPASS");
        addLabel("BiometricFingerprintRecognitionFallbackDescriptionMessage", "Please authenticate using your DIGIPASS password.");
        addLabel("BiometricFaceRecognitionFallbackDescriptionMessage", "Please authenticate using your DIGIPASS password.");


        // The Action button reads "Go Online!", although cryptoAppIndexSet starts as false and is
        // changed only through its setter.
        addButton("Action", "Go Online!");

        // Each %_MinLength_% placeholder is left in the error text to be filled with the actual
        // minimum when the message is shown.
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
        addError("ImageInvalid", "The flashed image is invalid.");
        addError("BiometricFingerprintRecognitionAuthenticationFailed", "Authentication Failed.");
        addError("BiometricFaceRecognitionAuthenticationFailed", "Authentication Failed.");

        addDynamic("ResultResponse");
        addDynamic("ResultHostCode");
        addDynamic("SerialNumber");
    }

    public boolean isCryptoAppIndexSet() {
        return cryptoAppIndexSet;
    }

    public boolean isGenerateResponseWithScore() {
        return generateResponseWithScore;
    }

    public boolean isDisplayImageContent() {
        return displayImageContent;
    }

    public void setActionTrigger(int actionTrigger) {
        this.actionTrigger = actionTrigger;
    }

    public void setCryptoAppIndexSet(boolean cryptoAppIndexSet) {
        this.cryptoAppIndexSet = cryptoAppIndexSet;
    }

    /**
     * Stored as given and never checked against the crypto applications.
     */
    public void setCryptoAppIndex(int cryptoAppIndex) {
        this.cryptoAppIndex = cryptoAppIndex;
    }

    public void setGenerateResponseWithScore(boolean generateResponseWithScore) {
        this.generateResponseWithScore = generateResponseWithScore;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDisplayImageContent(boolean displayImageContent) {
        this.displayImageContent = displayImageContent;
    }

    public void setImageFormat(int imageFormat) {
        this.imageFormat = imageFormat;
    }

    /**
     * Sets the input type on every one of the eight slots; the form's own imageFormat field is left
     * unchanged.
     */
    public void setAllDataFieldsInputType(int minLength) {
        for (int i = 0; i < 8; i++) {
            dataFields[i].setInputType(minLength);
        }
    }

    public int getActionTrigger() {
        return actionTrigger;
    }

    public int getCryptoAppIndex() {
        return cryptoAppIndex;
    }

    public String getId() {
        return id;
    }

    public int getImageFormat() {
        return imageFormat;
    }

    /**
     * Returns the internal array itself, so changes a caller makes to it change this model.
     */
    public DataField[] getDataFields() {
        return dataFields;
    }

    public ActionOptions getOutputData() {
        return outputData;
    }
}
