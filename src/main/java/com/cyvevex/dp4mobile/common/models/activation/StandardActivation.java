/*
 * Builds a Form for standard activation from two equal strings and, in its constructor, registers
 * six input fields, three labels and a list of error messages through inherited Form methods. It
 * also holds three flags that start false and two option objects, ButtonOptions for online data
 * and ActivationOptions for offline data. Both option objects are created per instance and have no
 * setters, so they are configured through the objects their getters return.
 */
package com.cyvevex.dp4mobile.common.models.activation;

import com.cyvevex.dp4mobile.common.models.config.form.Form;

public class StandardActivation extends Form {

    /**
     * The flags are independent: nothing stops checksumOnActivationPassword being true while
     * useActivationPassword is false.
     */
    private boolean useActivationPassword = false;
    private boolean checksumOnActivationPassword = false;
    /**
     * Stored apart from the two option objects; both exist whatever this says, and nothing here
     * chooses one.
     */
    private boolean online = false;
    /**
     * Starts with ButtonOptions defaults: flags off, inputType 0, imageFormat 2 and a fresh
     * HttpRequest.
     */
    private ButtonOptions onlineActivationData = new ButtonOptions();
    /**
     * Starts with ActivationOptions defaults: useSerialNumber on, the other flags off, inputType 0
     * and imageFormat 2.
     */
    private ActivationOptions offlineActivationData = new ActivationOptions();

    public StandardActivation() {
        super("Standard Activation", "Standard Activation");

        this.addField("Identifier", "Identifier", "Enter your identifier.");
        this.addField("AuthorizationCode", "Authorization code", "Enter your authorization code.");
        this.addField("ActivationPassword", "Activation password", "Enter your activation password.");
        // The hint and the SerialNumberIncorrectLength error both name 10 digits, but this class
        // only stores text; no length check is made here.
        this.addField("SerialNumber", "Serial number", "Enter your serial number (10 digits).");
        // ActivationCode and EventReactivationCounter each get their own error keys below for
        // length, format and invalid input.
        this.addField("ActivationCode", "Activation code", "Enter your activation code.");
        this.addField("EventReactivationCounter","Reactivation password","Required only if your application provider sent it to you.");

        // Only three labels and no buttons, unlike the license and instance forms.
        this.addLabel("GetActivationDataWaitMessage","Retrieving activation data, please wait...");
        this.addLabel("BiometricFingerprintRecognitionDescriptionMessage","Please authenticate using fingerprint recognition to protect your DIGIPASS");
        this.addLabel("BiometricFaceRecognitionDescriptionMessage","Please authenticate using face recognition to protect your DIGIPASS");

        this.addError("IdentifierEmpty", "You must enter an identifier.");
        this.addError("IdentifierInvalid", "The identifier is invalid.");
        this.addError("AuthorizationCodeEmpty", "You must enter an authorization code.");
        this.addError("AuthorizationCodeInvalid", "The authorization code is invalid.");
        this.addError("ActivationDataMissing", "The network response does not include the activation data.");
        this.addError("ActivationDataInconsistent", "Inconsistent static vector in XFAD.");
        this.addError("ActivationDataIncorrectFormat", "The activation data format is incorrect.");
        this.addError("ActivationDataIncorrectLength", "The activation data length is incorrect.");
        this.addError("EventReactivationCounterIncorrectLength","The reactivation password length is incorrect.");
        this.addError("EventReactivationCounterIncorrectFormat","The reactivation password format is incorrect.");
        this.addError("EventReactivationCounterInvalid","The reactivation password is invalid.");
        this.addError("ActivationPasswordEmpty", "You must enter an activation password.");
        this.addError("ActivationPasswordInvalid", "The activation password is invalid.");
        this.addError("BiometricFingerprintRecognitionAuthenticationFailed","Authentication Failed.");
        this.addError("BiometricFaceRecognitionAuthenticationFailed","Authentication Failed.");
        this.addError("StaticVectorIncorrectLength","The static vector length is incorrect.");
        this.addError("StaticVectorIncorrectFormat","The static vector format is incorrect.");
        this.addError("SerialNumberEmpty", "You must enter a serial number.");
        this.addError("SerialNumberIncorrectLength", "The serial number has an invalid length (it should be 10).");
        this.addError("ActivationCodeEmpty", "You must enter an activation code.");
        this.addError("ActivationCodeIncorrectLength", "The activation code has an invalid length.");
        this.addError("ActivationCodeIncorrectFormat", "The activation code format is incorrect.");
        this.addError("ActivationCodeInvalid", "The activation code is invalid.");
        this.addError("ImageInvalid", "The flashed image is invalid.");
        this.addError("EventReactivationCounterIncorrectLength","The reactivation password length is incorrect.");
        this.addError("EventReactivationCounterIncorrectFormat","The reactivation password format is incorrect.");
        this.addError("EventReactivationCounterInvalid","The reactivation password is invalid.");
        this.addError("SerialNumberAlreadyActivated","The Serial number is already activated.");
        this.addError("CredentialMessageImageNotValid","This image does not contain valid credentials.");
    }


    /**
     * Each setter overwrites a single flag with no effect on the others.
     */
    public void setChecksumOnActivationPassword(boolean checksumOnActivationPassword) {
        this.checksumOnActivationPassword = checksumOnActivationPassword;
    }
    public void setOnline(boolean online) {
        this.online = online;
    }
    /**
     * Returns the same ActivationOptions on each call; its settings change by mutating it.
     */
    public ActivationOptions getOfflineActivationData() {
        return offlineActivationData;
    }
    /**
     * Likewise returns the same ButtonOptions, whose request is in turn shared through
     * getRequest().
     */
    public ButtonOptions getOnlineActivationData() {
        return onlineActivationData;
    }
    public boolean isUseActivationPassword() {
        return useActivationPassword;
    }
    public boolean isChecksumOnActivationPassword() {
        return checksumOnActivationPassword;
    }
    public boolean isOnline() {
        return online;
    }
    public void setUseActivationPassword(boolean useActivationPassword) {
        this.useActivationPassword = useActivationPassword;
    }
}
