/*
 * Holds the activation-stage settings and, through the inherited Form methods, the texts of the
 * local password screen: one label, the Password field, five buttons and the error messages, each
 * registered under a key. The constructor sets every default, including the nested
 * TimeoutSettings, NotificationStyle, EnableScreen, Recording, StyleParams and UpdateScreen
 * objects and the whitelist list. None of these has a setter, so each getter returns the instance
 * built here and callers change it in place. Flags and strings change only through their setters,
 * which store values without checks. usesLocalKey derives its answer from
 * deviceIdentificationMethod, which starts as "android_id".
 */
package com.cyvevex.dp4mobile.common.models.config.activation;

import com.cyvevex.dp4mobile.common.models.config.recording.Recording;
import com.cyvevex.dp4mobile.common.models.config.style.StyleParams;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.config.form.Form;

import java.util.ArrayList;
import java.util.List;

public class ActivationSettings extends Form {
    private boolean allowPasswordFallback;
    private boolean sslPinningEnabled;
    private boolean authorizeCopyPaste;
    private boolean activated;
    private boolean passwordConfirmation;
    private int passwordFormat;
    private boolean closeInBackground;
    private boolean restoreDataFieldsOnResume;
    private boolean reactivateOnSVUpdate;
    /**
     * Created once in the constructor and never reassigned, so enabling the global password or
     * changing its timeout means calling setEnabled or setTimeoutSeconds on the object that
     * getGlobalPassword returns.
     */
    private TimeoutSettings globalPassword;
    private String secureChannelActionId;
    /**
     * Starts empty and has no setter; entries are added through getApp2AppWhiteListUrls, which
     * returns this field itself, so changes made there change these settings.
     */
    private List<HttpRequest> app2AppWhiteListUrls;
    private NotificationStyle layout;
    private EnableScreen enableScreen;
    private Recording geolocation;
    private StyleParams scoreGeneration;
    private UpdateScreen updateScreen;
    /**
     * A null or empty value here makes usesLocalKey return true; any other value, including the
     * "android_id" default, makes it return false.
     */
    private String deviceIdentificationMethod;
    private boolean deviceIdentificationMigrationEnabled;
    private String gatewayApiKey;

    /**
     * Starts with copy and paste authorized, without CheckUpdate, closing in the background or
     * restoring data fields, with password format 1 and no secure channel action id.
     */
    public ActivationSettings() {
        allowPasswordFallback = false;
        sslPinningEnabled = false;
        authorizeCopyPaste = true;
        passwordConfirmation = false;
        passwordFormat = 1;
        // Set through the setter rather than the field, with the same effect; a fresh instance
        // therefore reports usesLocalKey as false.
        setDeviceIdentificationMethod("android_id");
        closeInBackground = false;
        restoreDataFieldsOnResume = false;
        reactivateOnSVUpdate = false;
        globalPassword = new TimeoutSettings();
        // Stays null until setSecureChannelActionId is called, so readers of
        // getSecureChannelActionId must handle null.
        secureChannelActionId = null;
        app2AppWhiteListUrls = new ArrayList<>();
        layout = new NotificationStyle();
        enableScreen = new EnableScreen();
        geolocation = new Recording();
        scoreGeneration = new StyleParams();
        updateScreen = new UpdateScreen();
        activated = false;
        // Each add call passes the key first and the default English text after it; addField
        // passes two texts after its key.
        addLabel("GeolocationWaitMessage", "Retrieving geolocation, please wait...");
        addField("Password", "Local password", "Please enter your DIGIPASS® local password.");
        addButton("OK", "OK");
        addButton("Back", "Back");
        addButton("Cancel", "Cancel");
        addButton("Exit", "Exit");
        addButton("Fallback", "Fallback");
        addError("PasswordEmpty", "You must enter a local password.");
        // The %_MinLength_% and %_MaxLength_% markers are kept as literal text here; nothing in
        // this class replaces them with numbers.
        addError("PasswordTooShort", "The local password is too short. The minimal length is %_MinLength_%.");
        addError("PasswordTooLong", "The local password is too long. The maximal length is %_MaxLength_%.");
        // %_RemainingTries_% is likewise stored unfilled.
        addError("PasswordWrong", "The validation of the password failed. Tries remaining: %_RemainingTries_%");
        addError("PasswordCharactersNotAlphanumeric", "The password must be alphanumerical.");
        addError("PasswordCharactersNotNumeric", "The password must be numerical.");
        addError("ApplicationLocked", "The application has been locked. It must be reactivated.");
        addError("NetworkNotReachable", "This function requires Internet connectivity. You must connect to a Wi-Fi or cellular data network to access it.");
        addError("CouldNotParseHTTPResponse", "Could not parse the network response.");
        addError("CouldNotInitializeServerTime", "Invalid server time format");
        addError("AutoLaunchError", "An error occurred during the auto-launch process.");
        addError("AutoLaunchSerialNumberNotFound", "The Serial number is not activated.");
        // The same %_ErrorCode_% marker is used by HttpError, InternalError and
        // InternalValidationError.
        addError("HttpError", "Server returned an error : %_ErrorCode_%.");
        addError("InternalError", "An internal error occurred with code: %_ErrorCode_%.");
        addError("InternalValidationError", "Server validation failed : %_ErrorCode_%.");
        addError("TokenDerivationNotSupported", "Token derivation is not supported.");
        addError("SVModified", "The settings of your application have been modified. You must re-activate your DIGIPASS.");
        addError("LocationServiceDisabled", "The location service is turned off. Please check your settings to turn it on.");
        addError("StaticVectorIncorrectLength", "The static vector length is incorrect.");
        addError("StaticVectorIncorrectFormat", "The static vector format is incorrect.");
        addError("CameraPermissionRequired", "This application requires access to the camera to perform this action. Please enable the camera permission in the Settings menu of your device.");
        // The multi-device errors split into license-message and instance-message cases, covering
        // the image, signature, group, license and device id checks.
        addError("MultiDeviceActivationCryptoApplicationIndexIncorrect", "The crypto application used for the multi-device activation is not valid.");
        addError("MultiDeviceLicenseActivationMessageImageNotValid", "Image is not a correct activation image.");
        addError("MultiDeviceLicenseActivationMessageSignatureNotValid", "This message is not a relevant message to start your DIGIPASS activation.");
        addError("MultiDeviceLicenseActivationMessageGroupIncorrect", "This activation message cannot be used with this device.");
        addError("MultiDeviceInstanceActivationMessageImageNotValid", "This image is not a relevant image to finalize your DIGIPASS activation.");
        addError("MultiDeviceInstanceActivationMessageLicenseIncorrect", "This activation message cannot be used to activate this DIGIPASS.");
        addError("MultiDeviceInstanceActivationMessageSignatureNotValid", "The message signature has been altered.");
        addError("MultiDeviceInstanceActivationMessageDeviceIdIncorrect", "This message is not dedicated to this device.");
        addError("PasswordWeak", "The local password is weak.");
    }

    public Recording getGeolocation() {
        return geolocation;
    }

    public TimeoutSettings getGlobalPassword() {
        return globalPassword;
    }

    public NotificationStyle getLayout() {
        return layout;
    }

    public int getPasswordFormat() {
        return passwordFormat;
    }

    public StyleParams getScoreGeneration() {
        return scoreGeneration;
    }

    public String getSecureChannelActionId() {
        return secureChannelActionId;
    }

    public boolean isAuthorizeCopyPaste() {
        return authorizeCopyPaste;
    }

    public boolean isActivated() {
        return activated;
    }

    public boolean isCloseInBackground() {
        return closeInBackground;
    }

    public boolean isAllowPasswordFallback() {
        return allowPasswordFallback;
    }

    public boolean isPasswordConfirmation() {
        return passwordConfirmation;
    }

    public boolean isReactivateOnSVUpdate() {
        return reactivateOnSVUpdate;
    }

    public boolean isRestoreDataFieldsOnResume() {
        return restoreDataFieldsOnResume;
    }

    public boolean isSslPinningEnabled() {
        return sslPinningEnabled;
    }

    public void setAuthorizeCopyPaste(boolean authorizeCopyPaste) {
        this.authorizeCopyPaste = authorizeCopyPaste;
    }

    /**
     * Only this setter changes the activated flag after construction.
     */
    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public void setCloseInBackground(boolean closeInBackground) {
        this.closeInBackground = closeInBackground;
    }

    /**
     * Accepts null or an empty string, either of which switches usesLocalKey to true.
     */
    public void setDeviceIdentificationMethod(String deviceIdentificationMethod) {
        this.deviceIdentificationMethod = deviceIdentificationMethod;
    }

    /**
     * deviceIdentificationMigrationEnabled is not assigned in the constructor, so it defaults to
     * false.
     */
    public void setDeviceIdentificationMigrationEnabled(boolean deviceIdentificationMigrationEnabled) {
        this.deviceIdentificationMigrationEnabled = deviceIdentificationMigrationEnabled;
    }

    public void setAllowPasswordFallback(boolean allowPasswordFallback) {
        this.allowPasswordFallback = allowPasswordFallback;
    }

    /**
     * The key that the profile's gatewayAPIKey gives, read back through getGatewayApiKey.
     */
    public void setGatewayApiKey(String gatewayApiKey) {
        this.gatewayApiKey = gatewayApiKey;
    }

    public void setPasswordConfirmation(boolean confirmation) {
        passwordConfirmation = confirmation;
    }

    /**
     * Stores any int, including zero or negative values, without a range check.
     */
    public void setPasswordFormat(int format) {
        passwordFormat = format;
    }

    public void setReactivateOnSVUpdate(boolean reactivate) {
        reactivateOnSVUpdate = reactivate;
    }

    public void setRestoreDataFieldsOnResume(boolean restore) {
        restoreDataFieldsOnResume = restore;
    }

    /**
     * Passing null returns the id to its unset state.
     */
    public void setSecureChannelActionId(String actionId) {
        secureChannelActionId = actionId;
    }

    public void setSslPinningEnabled(boolean pinning) {
        sslPinningEnabled = pinning;
    }

    /**
     * Returns the field itself rather than a copy, so adding or removing entries through it
     * changes these settings.
     */
    public List<HttpRequest> getApp2AppWhiteListUrls() {
        return app2AppWhiteListUrls;
    }

    public UpdateScreen getUpdateScreen() {
        return updateScreen;
    }

    public EnableScreen getEnableScreen() {
        return enableScreen;
    }

    public String getDeviceIdentificationMethod() {
        return deviceIdentificationMethod;
    }

    /**
     * True when no device identification method is configured, so keys come from the device's
     * own identifiers instead of device binding.
     */
    public boolean usesLocalKey() {
        // The null check must come first, or isEmpty would throw on null. An empty string counts
        // as no method, but a single space does not, since isEmpty checks only the length: ""
        // gives true, " " gives false.
        return deviceIdentificationMethod == null || deviceIdentificationMethod.isEmpty();
    }

    public boolean isDeviceIdentificationMigrationEnabled() {
        return deviceIdentificationMigrationEnabled;
    }

    public String getGatewayApiKey() {
        return gatewayApiKey;
    }
}
