package app.sdk.result;

/**
 * Result of an activation step: the updated token state and, on success, the static vector
 * (cryptogram) that the app stores for the activation.
 */
public class OperationResult extends EncryptedOutput {

    /**
     * No constructor takes this value, so it stays null until setStaticVector is called.
     */
    private byte[] staticVector;

    public OperationResult(int returnCode) {
        super(returnCode);
    }

    public OperationResult(int returnCode, Throwable cause) {
        super(returnCode, cause);
    }

    public OperationResult(int returnCode, byte status, byte[] updatedPayload, int remainingTries) {
        super(returnCode, status, updatedPayload, remainingTries);
    }

    /**
     * Sets the static vector that goes with the updated state.
     */
    public void setStaticVector(byte[] staticVector) {
        this.staticVector = staticVector;
    }

    /**
     * Returns the static vector (cryptogram) to store, or null when none was set.
     */
    public byte[] getCryptogram() {
        // The name differs from the field, but both refer to the same bytes as setStaticVector.
        return staticVector;
    }
}
