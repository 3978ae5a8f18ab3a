/*
 * Registers the shared secret-key manager and supplies its fixed key length and a secret computed
 * by ResponseCalculator from a fixed pair of hex values.
 */
package app.platform.security;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractSecretKeyManager;
import com.cyvevex.dp4mobile.common.utils.ResponseCalculator;

/**
 * Supplies the key length and secret; install() registers it as the AbstractSecretKeyManager.
 */
public class SecretKeyProvider extends AbstractSecretKeyManager {
    @Override
    protected int getKeyLength() {
        // A fixed length of 12, independent of the secret.
        return 12;
    }

    @Override
    protected String getSecretKey() throws ControllerException {
        // Recomputed on each call rather than kept in a field.
        return ResponseCalculator.computeResponse(
                "58630CF0762FE433C15B2628463F0994",
                "C03AFAE5A638C291071C0926D44F55424F6E58CF2D3D41480C7A6A1109B584BAAEB7B3BE71877F2C8CE8A6AFB48D66FF7B13E81E8F35C045A529443E173F4067");
    }

    public static void install() {
        AbstractSecretKeyManager.instance = new SecretKeyProvider();
    }
}
