package app.crypto.model;

/**
 * The opened key-exchange activation answer: the decrypted activation data and its signature
 * (erc, null when the server sent none), with the client initial vector and the re-encrypted
 * server nonce that the next exchange needs.
 */
public class ProtectedPayload {
    private String activationData;
    private String erc;
    private String clientInitialVector;
    private String encryptedServerNonce;

    /**
     * Each value is stored as given, without checks; erc may be null, and nothing here stops the
     * other three from being null.
     */
    public ProtectedPayload(String activationData, String erc, String clientInitialVector, String encryptedServerNonce) {
        this.activationData = activationData;
        this.erc = erc;
        this.clientInitialVector = clientInitialVector;
        this.encryptedServerNonce = encryptedServerNonce;
    }

    public String getActivationData() {
        return activationData;
    }

    public String getErc() {
        return erc;
    }

    public String getClientInitialVector() {
        return clientInitialVector;
    }

    public String getEncryptedServerNonce() {
        return encryptedServerNonce;
    }
}
