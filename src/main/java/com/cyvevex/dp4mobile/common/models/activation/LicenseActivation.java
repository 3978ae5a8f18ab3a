/*
 * Builds a Form for license activation, passing two strings to Form's constructor and registering
 * three fields, seven labels, seven buttons and thirteen errors. Next to that it holds three flags
 * that start false, a ScreenOptions and an AttemptLimit, each created per instance and reached
 * only through getters. The flags are plain values set independently; nothing here ties finished
 * or dismissible to licensed.
 */
package com.cyvevex.dp4mobile.common.models.activation;

import com.cyvevex.dp4mobile.common.models.config.form.Form;

public class LicenseActivation extends Form {

    private boolean licensed = false;
    private boolean dismissible = false;
    private boolean finished = false;
    /**
     * Starts with ScreenOptions' pageIndex 0 and pageCount 2; there is no setter here, so it is
     * changed through the object getDeviceOptions() returns.
     */
    private ScreenOptions deviceOptions = new ScreenOptions();

    /**
     * Starts at AttemptLimit's default of 2; with no setter here, the limit is changed through
     * getAttemptLimit().setAttemptLimit().
     */
    private AttemptLimit attemptLimit = new AttemptLimit();

    public LicenseActivation(){
        // Passes two strings to Form's constructor, unlike InstanceActivation and
        // ExtraActivationData, which pass one.
        super("License Activation", "Multi Device Activation");

        // The Identifier, AuthorizationCode and ActivationPassword keys and texts are the same
        // ones StandardActivation registers.
        this.addField("Identifier", "Identifier", "Enter your identifier.");
        this.addField("AuthorizationCode", "Authorization code", "Enter your authorization code.");
        this.addField("ActivationPassword", "Activation password", "Enter your activation password.");

        this.addLabel("BiometricFingerprintRecognitionDescriptionMessage", "Please authenticate using fingerprint recognition to protect your DIGIPASS");
        this.addLabel("BiometricFaceRecognitionDescriptionMessage", "Please authenticate using face recognition to protect your DIGIPASS");
        this.addLabel("BiometricFingerprintRecognitionFallbackDescriptionMessage","Please authenticate using your DIGIPASS password.");
        this.addLabel("BiometricFaceRecognitionFallbackDescriptionMessage", "Please authenticate using your DIGIPASS password.");
        this.addLabel("MultiDeviceLicenseActivationScanImageMessage","Press the button below to scan your online image.");
        this.addLabel("GetLicenseActivationWaitMessage","Activating license, please wait...");
        this.addLabel("ReplaceInstanceConfirmationMessage","Do you want to overwrite your DIGIPASS instance?");


        // As in InstanceActivation, the "Next" key carries the text "Scan online image".
        this.addButton("Next","Scan online image");
        this.addButton("Back","Back");
        this.addButton("Cancel", "Cancel");
        this.addButton("OK","OK");
        this.addButton("Yes","Yes");
        this.addButton("No","No");
        this.addButton("Fallback","Fallback");

        this.addError("IdentifierEmpty", "You must enter an identifier.");
        this.addError("IdentifierInvalid", "The identifier is invalid.");
        this.addError("ActivationPasswordEmpty", "You must enter an activation password.");
        this.addError("ActivationPasswordInvalid", "The activation password is invalid.");
        this.addError("AuthorizationCodeEmpty", "You must enter an authorization code.");
        this.addError("AuthorizationCodeInvalid", "The authorization code is invalid.");
        this.addError("CameraMandatory","A camera is mandatory to run this application.");
        this.addError("SerialNumberAlreadyActivated","The Serial number is already activated.");
        this.addError("BiometricFingerprintRecognitionAuthenticationFailed","Authentication Failed.");
        this.addError("BiometricFaceRecognitionAuthenticationFailed","Authentication Failed.");
        this.addError("CredentialMessageImageNotValid","This image does not contain valid credentials.");
        this.addError("ReplaceInstanceNotPermitted","You cannot replace the DIGIPASS instance");
        this.addError("MultiInstanceNotPermitted","You cannot load another DIGIPASS instance.");

    }


    /**
     * Each setter overwrites only its own flag, so calling them in any order gives the same state.
     */
    public void setDismissible(boolean dismissible){
        this.dismissible = dismissible;
    }

    public void setFinished(boolean finished){
        this.finished = finished;
    }

    public AttemptLimit getAttemptLimit(){
        return this.attemptLimit;
    }

    public ScreenOptions getDeviceOptions(){
        return this.deviceOptions;
    }

    public boolean isLicensed(){
        return this.licensed;
    }

    public boolean isDismissible(){
        return this.dismissible;
    }

    public boolean isFinished(){
        return this.finished;
    }

    public void setLicensed(boolean licensed){
        this.licensed = licensed;
    }
}
