package app.sdk.result;

import com.cyvevex.digipass.sdk.utils.utilities.result.BaseResult;

/**
 * Result of a plain SDK crypto call (hash, encrypt, decrypt): the return code and the output bytes.
 */
public class ApiResult extends BaseResult {

    /**
     * The array is kept by reference, not copied. A caller that changes the array also changes
     * this result.
     */
    private final byte[] output;

    /**
     * @param returnCode 0 on success, an SDK error code otherwise
     * @param output the bytes the call produced
     */
    public ApiResult(int returnCode, byte[] output) {
        super(returnCode);
        this.output = output;
    }

    /**
     * Returns the bytes the call produced.
     */
    public byte[] getOutput() {
        return output;
    }
}
