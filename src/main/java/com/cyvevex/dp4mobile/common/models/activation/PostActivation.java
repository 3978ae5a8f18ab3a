package com.cyvevex.dp4mobile.common.models.activation;

import com.cyvevex.dp4mobile.common.models.config.form.Form;

/**
 * Form used to represent the post activation.
 */
public class PostActivation extends Form {

    /**
     * The OnlinePostActivation settings.
     */
    private ConfirmOptions onlinePostActivation;

    /**
     * The OfflinePostActivation settings.
     */
    private InputOptions offlinePostActivation;

    /**
     * Boolean indicating if the post activation is online.
     */
    private boolean online;

    /**
     * Boolean indicating if the instance is bound to the device.
     */
    private boolean binding;

    /**
     * Crypto application index.
     */
    private int cryptoAppIndex;

    /**
     * Starts with crypto application index 0, not bound and not online, and with empty online and
     * offline option objects, so the getters never return null on a new form.
     */
    public PostActivation() {
        super("Post Activation");

        cryptoAppIndex = 0;
        binding = false;
        online = false;
        onlinePostActivation = new ConfirmOptions();
        offlinePostActivation = new InputOptions();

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

    public int getCryptoAppIndex() {
        return cryptoAppIndex;
    }

    public InputOptions getOfflinePostActivation() {
        return offlinePostActivation;
    }

    public ConfirmOptions getOnlinePostActivation() {
        return onlinePostActivation;
    }

    public boolean isBinding() {
        return binding;
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * Stores the value as given, with no bound or reset; keeping the index in range is up to the
     * caller.
     */
    public void setCryptoAppIndex(int cryptoAppIndex) {
        this.cryptoAppIndex = cryptoAppIndex;
    }

    public void setBinding(boolean binding) {
        this.binding = binding;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }
}
