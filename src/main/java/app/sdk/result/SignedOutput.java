package app.sdk.result;

/**
 * Result of an OTP, response or signature computation: the updated token state, the response and
 * the host code.
 */
public class SignedOutput extends EncryptedOutput {

    private String response;

    private String hostCode;

    public SignedOutput(int returnCode) {
        super(returnCode);
    }

    public SignedOutput(int returnCode, Throwable cause) {
        super(returnCode, cause);
    }

    /**
     * @param returnCode 0 on success, an SDK error code otherwise
     * @param status the token status
     * @param updatedPayload the updated token state
     * @param response the computed response
     * @param hostCode the host code computed with it
     */
    public SignedOutput(int returnCode, byte status, byte[] updatedPayload, String response,
            String hostCode) {
        // Uses the three-argument parent form, so remaining tries stays 0. The error forms leave
        // the response and the host code null.
        super(returnCode, status, updatedPayload);
        this.response = response;
        this.hostCode = hostCode;
    }

    /**
     * Returns the computed response.
     */
    public String getResponse() {
        return response;
    }

    /**
     * Returns the host code computed with the response.
     */
    public String getHostCode() {
        return hostCode;
    }
}
