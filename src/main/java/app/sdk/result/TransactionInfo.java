package app.sdk.result;

/**
 * Result of creating an activation challenge: the static vector (cryptogram data) and updated
 * state to store, and the challenge to send to the server.
 */
public class TransactionInfo extends EncryptedOutput {

    private byte[] cryptogramData;

    private String challenge;

    public TransactionInfo(int returnCode) {
        super(returnCode);
    }

    public TransactionInfo(int returnCode, Throwable cause) {
        super(returnCode, cause);
    }

    /**
     * @param returnCode 0 on success, an SDK error code otherwise
     * @param status the token status
     * @param cryptogramData the static vector to store
     * @param updatedPayload the updated token state
     * @param challenge the challenge (activation request) for the server
     */
    public TransactionInfo(int returnCode, byte status, byte[] cryptogramData, byte[] updatedPayload,
            String challenge) {
        // The status and updated state go to the parent, and remaining tries stays 0. The error
        // forms leave the cryptogram data and the challenge null, so check the return code first.
        super(returnCode, status, updatedPayload);
        this.cryptogramData = cryptogramData;
        this.challenge = challenge;
    }

    /**
     * Returns the static vector to store.
     */
    public byte[] getCryptogramData() {
        return cryptogramData;
    }

    /**
     * Returns the challenge for the server.
     */
    public String getChallenge() {
        return challenge;
    }
}
