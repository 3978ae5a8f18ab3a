package app.sdk.result;

import com.cyvevex.digipass.sdk.utils.utilities.result.BaseResult;

/**
 * Result of an SDK call that updates a token's state: the return code, the token status, the
 * updated state (dynamic vector) to store and the password tries left.
 */
public class EncryptedOutput extends BaseResult {

    /** Token status reported with the state. */
    private byte status;

    private byte[] updatedPayload;

    /**
     * This is 0 whenever a constructor without a remainingTries argument was used.
     */
    private int remainingTries;

    /**
     * @param returnCode 0 on success, an SDK error code otherwise
     */
    public EncryptedOutput(int returnCode) {
        // Leaves status at 0, the payload null and tries at 0, so there is no state to store.
        super(returnCode);
    }

    /**
     * @param returnCode the SDK error code
     * @param cause the exception behind the error
     */
    public EncryptedOutput(int returnCode, Throwable cause) {
        super(returnCode, cause);
    }

    /**
     * @param returnCode 0 on success, an SDK error code otherwise
     * @param status the token status
     * @param updatedPayload the updated token state
     */
    public EncryptedOutput(int returnCode, byte status, byte[] updatedPayload) {
        super(returnCode);
        this.status = status;
        this.updatedPayload = updatedPayload;
    }

    /**
     * @param returnCode 0 on success, an SDK error code otherwise
     * @param status the token status
     * @param updatedPayload the updated token state
     * @param remainingTries the password tries left
     */
    public EncryptedOutput(int returnCode, byte status, byte[] updatedPayload, int remainingTries) {
        // Reuses the three-argument form and then adds the tries. Every other form leaves the
        // tries at 0.
        this(returnCode, status, updatedPayload);
        this.remainingTries = remainingTries;
    }

    /**
     * Returns the updated token state to store, or null when the call left it unchanged.
     */
    public byte[] getUpdatedPayload() {
        return updatedPayload;
    }

    /**
     * Returns the password tries left (meaningful after a wrong password).
     */
    public int getRemainingTries() {
        return remainingTries;
    }
}
