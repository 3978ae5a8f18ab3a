package app.sdk.result;

/**
 * Result of a password check against the token: the updated state and tries left, plus the
 * session key derived from the password on success.
 */
public class ComputeResult extends EncryptedOutput {

    /**
     * Only the five-argument constructor sets this. The error forms leave it null, and they also
     * leave the parent's status, state and tries at their defaults.
     */
    private byte[] sessionKey;

    public ComputeResult(int returnCode) {
        super(returnCode);
    }

    public ComputeResult(int returnCode, Throwable cause) {
        super(returnCode, cause);
    }

    /**
     * @param returnCode 0 on success, an SDK error code otherwise
     * @param status the token status
     * @param updatedPayload the updated token state
     * @param remainingTries the password tries left
     * @param sessionKey the key derived from the password, null on failure
     */
    public ComputeResult(int returnCode, byte status, byte[] updatedPayload, int remainingTries,
            byte[] sessionKey) {
        super(returnCode, status, updatedPayload, remainingTries);
        this.sessionKey = sessionKey;
    }

    /**
     * Returns the key derived from the password, or null on failure.
     */
    public byte[] getSessionKey() {
        return sessionKey;
    }
}
