package com.cyvevex.dp4mobile.common.models.config.activation;

import com.cyvevex.dp4mobile.common.models.config.recording.Recording;
import com.cyvevex.dp4mobile.common.models.config.style.StyleParams;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.config.form.Form;

import java.util.ArrayList;
import java.util.List;

/**
 * Activation form that holds the state flags, the nested screens and the texts for the password
 * and error messages.
 */
public class ActivationSettings extends Form {
    private boolean biometric;
    private boolean offlineMode;
    private boolean online;
    private boolean activated;
    private boolean debug;
    private int retryCount;
    private boolean locked;
    private boolean registered;
    private boolean cached;
    private TimeoutSettings timeoutSettings;
    private String serverUrl;
    private List<HttpRequest> prompts;
    private NotificationStyle style;
    private EnableScreen enableScreen;
    private Recording licensing;
    private StyleParams geolocation;
    private UpdateScreen updateScreen;
    private String deviceId;
    private boolean visible;
    private String title5;

    /**
     * Starts online, not activated, unlocked and unregistered, with one retry and no server URL.
     */
    public ActivationSettings() {
        biometric = false;
        offlineMode = false;
        online = true;
        debug = false;
        retryCount = 1;
        // Goes through the setter and does not assign the field directly, unlike the other fields.
        setDeviceId("android_id");
        locked = false;
        registered = false;
        cached = false;
        timeoutSettings = new TimeoutSettings();
        // Stays null until setServerUrl is called, so readers of getServerUrl must handle null.
        serverUrl = null;
        prompts = new ArrayList<>();
        style = new NotificationStyle();
        enableScreen = new EnableScreen();
        licensing = new Recording();
        geolocation = new StyleParams();
        updateScreen = new UpdateScreen();
        // activated is assigned after the nested objects are created; order has no effect here
        // because each assignment is independent.
        activated = false;
        addLabel("GeolocationWaitMessage", "Retrieving geolocation, please wait...");
        // Password field with a key, a label and a prompt, in that order.
        addField("Password", "Local password", "Please enter your DIGIPASS® local password.");
        addButton("OK", "OK");
        addButton("Back", "Back");
        addButton("Cancel", "Cancel");
        addButton("Exit", "Exit");
        addButton("Fallback", "Fallback");
        addError("PasswordEmpty", "You must enter a local password.");
        // %_MinLength_%-style tokens are placeholders to be substituted when the message is shown;
        // keep them intact when editing the text.
        addError("PasswordTooShort", "The local password is too short. The minimal length is %_MinLength_%.");
        addError("PasswordTooLong", "The local password is too long. The maximal length is %_MaxLength_%.");
        // %_RemainingTries_% pairs with the retry counter.
        addError("PasswordWrong", "The validation of the password failed. Tries remaining: %_RemainingTries_%");
        addError("PasswordCharactersNotAlphanumeric", "The password must be alphanumerical.");
        addError("PasswordCharactersNotNumeric", "The password must be numerical.");
        addError("ApplicationLocked", "The application has been locked. It must be reactivated.");
        addError("NetworkNotReachable", "This function requires Internet connectivity. You must connect to a Wi-Fi or cellular data network to access it.");
        addError("CouldNotParseHTTPResponse", "Could not parse the network response.");
        addError("CouldNotInitializeServerTime", "Invalid server time format");
        addError("AutoLaunchError", "An error occurred during the auto-launch process.");
        addError("AutoLaunchSerialNumberNotFound", "The Serial number is not activated.");
        // HttpError, InternalError and InternalValidationError all rely on the %_ErrorCode_%
        // token.
        addError("HttpError", "Server returned an error : %_ErrorCode_%.");
        addError("InternalError", "An internal error occurred with code: %_ErrorCode_%.");
        addError("InternalValidationError", "Server validation failed : %_ErrorCode_%.");
        addError("TokenDerivationNotSupported", "Token derivation is not supported.");
        addError("SVModified", "The settings of your application have been modified. You must re-activate your DIGIPASS.");
        addError("LocationServiceDisabled", "The location service is turned off. Please check your settings to turn it on.");
        addError("StaticVectorIncorrectLength", "The static vector length is incorrect.");
        addError("StaticVectorIncorrectFormat", "The static vector format is incorrect.");
        addError("CameraPermissionRequired", "This application requires access to the camera to perform this action. Please enable the camera permission in the Settings menu of your device.");
        // The MultiDevice keys cover validation of the activation messages; each key must match
        // the name the caller looks up.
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

    public Recording getLicensing() {
        return licensing;
    }

    public TimeoutSettings getTimeoutSettings() {
        return timeoutSettings;
    }

    public NotificationStyle getStyle() {
        return style;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public StyleParams getGeolocation() {
        return geolocation;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isActivated() {
        return activated;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isBiometric() {
        return biometric;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isCached() {
        return cached;
    }

    public boolean isRegistered() {
        return registered;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    /**
     * The parameter is named visible but sets online; the same applies to setActivated and
     * setLocked.
     */
    public void setOnline(boolean visible) {
        this.online = visible;
    }

    public void setActivated(boolean visible) {
        this.activated = visible;
    }

    public void setLocked(boolean visible) {
        this.locked = visible;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * visible is not assigned in the constructor, so it defaults to false.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setBiometric(boolean biometric) {
        this.biometric = biometric;
    }

    /**
     * setTitle stores into title5, which is read back through getTitle5.
     */
    public void setTitle(String title) {
        this.title5 = title;
    }

    public void setDebug(boolean b) {
        debug = b;
    }

    /**
     * No range check, so zero or negative values are stored as given.
     */
    public void setRetryCount(int val) {
        retryCount = val;
    }

    public void setCached(boolean val) {
        cached = val;
    }

    public void setRegistered(boolean val) {
        registered = val;
    }

    public void setServerUrl(String val) {
        serverUrl = val;
    }

    public void setOfflineMode(boolean val) {
        offlineMode = val;
    }

    public List<HttpRequest> getPrompts() {
        return prompts;
    }

    public UpdateScreen getUpdateScreen() {
        return updateScreen;
    }

    public EnableScreen getEnableScreen() {
        return enableScreen;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * True when no device identification method is configured, so keys come from the device's
     * own identifiers instead of device binding.
     */
    public boolean usesLocalKey() {
        return deviceId == null || deviceId.isEmpty();
    }

    public boolean isVisible() {
        return visible;
    }

    public String getTitle5() {
        return title5;
    }
}
