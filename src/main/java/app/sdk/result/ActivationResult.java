package app.sdk.result;

import com.cyvevex.digipass.sdk.models.ActivationInfo;
import com.cyvevex.digipass.sdk.utils.utilities.result.BaseResult;

/**
 * Result of decoding activation data: the return code and the activation info.
 */
public class ActivationResult extends BaseResult {

    private ActivationInfo activationInfo;

    /**
     * The error forms leave activationInfo null; only the form that takes an ActivationInfo sets
     * it.
     */
    public ActivationResult(int returnCode) {
        super(returnCode);
    }

    public ActivationResult(int returnCode, Throwable cause) {
        super(returnCode, cause);
    }

    public ActivationResult(int returnCode, ActivationInfo activationInfo) {
        super(returnCode);
        this.activationInfo = activationInfo;
    }

    /**
     * Returns the decoded activation info, or null on failure.
     */
    public ActivationInfo getActivationInfo() {
        return activationInfo;
    }
}
