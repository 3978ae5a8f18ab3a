package app.sdk.result;

import com.cyvevex.digipass.sdk.models.ActivationInfo;
import com.cyvevex.digipass.sdk.utils.utilities.result.BaseResult;

/**
 * Result of decoding a message sent to the device (image code, push or secure-channel message):
 * the return code and the activation info it carries.
 */
public class DeviceInfo extends BaseResult {

    private final ActivationInfo activationInfo;

    /**
     * @param returnCode 0 on success, an SDK error code otherwise
     * @param activationInfo the decoded message, null on failure
     */
    public DeviceInfo(int returnCode, ActivationInfo activationInfo) {
        // The info is not checked against the return code, so read the code before using the info.
        super(returnCode);
        this.activationInfo = activationInfo;
    }

    /**
     * Returns the decoded message, or null on failure.
     */
    public ActivationInfo getActivationInfo() {
        return activationInfo;
    }
}
