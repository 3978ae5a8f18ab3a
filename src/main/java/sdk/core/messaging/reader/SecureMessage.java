package sdk.core.messaging.reader;

/**
 * The activation credentials that a secure message carries; a value the message does not hold is
 * null.
 */
public class SecureMessage {

    /**
     * Each field holds the text of the last field with its tag in the message, or null when that
     * tag never appears.
     */
    private final String registrationId;
    private final String authorizationCode;
    private final String activationPassword;
    private final String userId;

    /**
     * The instance number that a deactivation message names (tag 5); 0 when it names none.
     */
    int instanceNumber;

    /**
     * Only the reader in this package builds an instance. It sets instanceNumber after
     * construction, which is why that field is not final.
     */
    SecureMessage(String registrationId, String authorizationCode, String activationPassword, String userId) {
        this.registrationId = registrationId;
        this.authorizationCode = authorizationCode;
        this.activationPassword = activationPassword;
        this.userId = userId;
    }

    /**
     * Returns the registration identifier.
     */
    public String getRegistrationId() {
        return registrationId;
    }

    /**
     * Returns the authorization code.
     */
    public String getAuthorizationCode() {
        return authorizationCode;
    }

    /**
     * Returns the activation password.
     */
    public String getActivationPassword() {
        return activationPassword;
    }

    /**
     * Returns the user identifier.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Returns the instance number.
     */
    public int getInstanceNumber() {
        return instanceNumber;
    }
}
