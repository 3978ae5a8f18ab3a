package com.cyvevex.dp4mobile.common.models.activation;

import com.cyvevex.dp4mobile.common.models.config.form.Form;

/**
 * Form used to represent the post activation.
 */
public class PostActivation extends Form {

    /**
     * Challenge data.
     */
    private ConfirmOptions challengeData;

    /**
     * Result data.
     */
    private InputOptions resultData;

    /**
     * Boolean indicating if the activation is confirmed.
     */
    private boolean confirmed;

    /**
     * Boolean indicating if the form is waiting.
     */
    private boolean waiting;

    /**
     * Number of retries.
     */
    private int retries;

    /**
     * Starts with no retries, not waiting and not confirmed, and with empty challenge and result
     * option objects, so the getters never return null on a new form.
     */
    public PostActivation() {
        super("Post Activation");

        retries = 0;
        waiting = false;
        confirmed = false;
        challengeData = new ConfirmOptions();
        resultData = new InputOptions();

        // Registers the single input field, the labels, the fallback button, the dynamic slots and
        // the error texts under fixed keys; other code looks these up by key, so renaming a key
        // here breaks that lookup.
        addField("Challenge", "Challenge", "Enter the challenge.");
        addLabel("OnlineServerActivationWaitMessage", "Activation confirmation, please wait...");
        addLabel("ResultResponse", "Generated response:");
        addLabel("ResultHostCode", "Server response:");
        addLabel("ClipboardCopyResponse", "Response copied to clipboard");
        addLabel("ClipboardCopyHostCode", "Server response copied to clipboard");
        addLabel("SerialNumber", "Serial number: ");
        addLabel("BiometricFingerprintRecognitionDescriptionMessage", "Please authenticate using fingerprint recognition to protect your DIGIPASS");
        addLabel("BiometricFaceRecognitionDescriptionMessage", "Please authenticate using face recognition to protect your DIGIPASS");
        addLabel("BiometricFingerprintRecognitionFallbackDescriptionMessage", "Please authenticate using your DIGIPASS password.");
        addLabel("BiometricFaceRecognitionFallbackDescriptionMessage", "Please authenticate using your DIGIPASS password.");
        addButton("Fallback", "Fallback");
        addDynamic("ResultResponse");
        addDynamic("ResultHostCode");
        addDynamic("SerialNumber");

        addError("ChallengeEmpty", "The activation response does not include a challenge.");
        // The %_MinLength_% and %_MaxLength_% placeholders are left in the text here to be filled
        // with the actual limits when the message is shown.
        addError("ChallengeTooShort", "The minimal length for the challenge is %_MinLength_%.");
        addError("ChallengeTooLong", "The maximal length for the challenge is %_MaxLength_%.");
        addError("TokenDerivationNotSupported", "Token derivation is not supported.");
        addError("BiometricFingerprintRecognitionAuthenticationFailed", "Authentication Failed.");
        addError("BiometricFaceRecognitionAuthenticationFailed", "Authentication Failed.");
    }

    public int getRetries() {
        return retries;
    }

    public InputOptions getResultData() {
        return resultData;
    }

    public ConfirmOptions getChallengeData() {
        return challengeData;
    }

    public boolean isWaiting() {
        return waiting;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * Stores the value as given, with no bound or reset; keeping the count in range is up to the
     * caller.
     */
    public void setRetries(int retries) {
        this.retries = retries;
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }
}
