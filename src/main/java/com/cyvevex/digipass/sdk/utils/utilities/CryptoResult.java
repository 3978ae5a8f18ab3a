package com.cyvevex.digipass.sdk.utils.utilities;

/**
 * Result of a {@link CryptoUtil} operation: a return code, 0 on success or a negative SDK error
 * code, and the output bytes, which are null when the operation failed.
 */
public class CryptoResult {

    private final int returnCode;
    private final byte[] output;

    public CryptoResult(int returnCode, byte[] output) {
        this.returnCode = returnCode;
        this.output = output;
    }

    /**
     * Returns the return code of the operation.
     * @return 0 if the operation succeeded, a negative SDK error code otherwise
     */
    public int getReturnCode() {
        return returnCode;
    }

    /**
     * Returns the bytes that the operation produced.
     * @return the output, or null if the operation failed
     */
    public byte[] getOutput() {
        return output;
    }
}
