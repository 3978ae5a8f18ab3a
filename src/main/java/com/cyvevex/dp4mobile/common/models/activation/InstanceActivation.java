/*
 * Builds a Form titled "Instance Activation" and, in its constructor, registers eight labels, one
 * dynamic entry, four buttons and four errors through inherited Form methods. It also holds an
 * online flag and two holders, one for an online request and one for offline scan settings, both
 * created up front for every instance.
 */
package com.cyvevex.dp4mobile.common.models.activation;

import com.cyvevex.dp4mobile.common.models.config.form.Form;

public class InstanceActivation extends Form {

    /**
     * Stored apart from the holders: both exist whatever this flag says, and nothing here picks
     * one for the caller.
     */
    private boolean online = false;
    private TextHolder onlineInstanceActivation = new TextHolder();
    private ScanSettings offlineInstanceActivation = new ScanSettings();

    public InstanceActivation(){
        super("Instance Activation");

        this.addLabel("BiometricFingerprintRecognitionDescriptionMessage", "Please authenticate using fingerprint recognition to protect your DIGIPASS");
        this.addLabel("BiometricFaceRecognitionDescriptionMessage", "Please authenticate using face recognition to protect your DIGIPASS");
        // The two fallback labels share the same text; only the key differs.
        this.addLabel("BiometricFingerprintRecognitionFallbackDescriptionMessage","Please authenticate using your DIGIPASS password.");
        this.addLabel("BiometricFaceRecognitionFallbackDescriptionMessage","Please authenticate using your DIGIPASS password.");
        this.addLabel("MultiDeviceLicenseActivationSuccess","You have preactivated your license. Please find below your device code.");
        this.addLabel("MultiDeviceLicenseActivationScanImageMessage", "Press the button below to scan your online image.");
        this.addLabel("ClipboardCopyResponse","Response copied to clipboard");
        this.addLabel("GetInstanceActivationWaitMessage","Activating instance, please wait...");

        // Only a key is passed, with no text, unlike the label, button and error calls around it.
        this.addDynamic("DeviceCode");

        // The "Next" key carries the text "Scan online image", not the word Next.
        this.addButton("Next","Scan online image");
        this.addButton("Yes","Yes");
        this.addButton("No", "No");
        this.addButton("Fallback","Fallback");

        this.addError("BiometricFingerprintRecognitionAuthenticationFailed","Authentication Failed.");
        this.addError("BiometricFaceRecognitionAuthenticationFailed","Authentication Failed.");
        this.addError("ReplaceInstanceNotPermitted","You cannot replace the DIGIPASS instance");
        this.addError("MultiInstanceNotPermitted","You cannot load another DIGIPASS instance.");
    }


    public ScanSettings getOfflineInstanceActivation() {
        return offlineInstanceActivation;
    }

    public TextHolder getOnlineInstanceActivation() {
        return onlineInstanceActivation;
    }
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }
}
