package app.sdk.result;

/**
 * Result of a one-time password or signature step: the updated token state and the response.
 */
public class SignedResult extends EncryptedOutput {

    private String response;

    /**
     * @param returnCode 0 on success, an SDK error code otherwise
     * @param status the token status
     * @param updatedPayload the updated token state
     * @param response the computed response
     */
    public SignedResult(int returnCode, byte status, byte[] updatedPayload, String response) {
        // Remaining tries are not passed, so getRemainingTries returns 0. There is no error-only
        // constructor, so a failure still supplies every argument.
        super(returnCode, status, updatedPayload);
        this.response = response;
    }

    /**
     * Returns the computed response.
     */
    public String getResponse() {
        return response;
    }
}
