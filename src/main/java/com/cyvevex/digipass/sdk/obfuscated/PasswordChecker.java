package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.models.SessionState;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;

/**
 * Computes the check that a server's instance activation message carries: it proves that the
 * server and the token share the key material that the password unlocks.
 */
final class PasswordChecker {

    private PasswordChecker() {
    }

    /**
     * Computes the 4-byte check of the key material salted with checkData.
     * @param session the token
     * @param checkData the salt
     * @param password the password that unwraps the key material
     * @param extraKey true to check the extra key, false the session key
     * @return the check
     */
    static byte[] authenticateCheck(SessionState session, byte[] checkData, String password, boolean extraKey) {
        byte[] material = extraKey ? CipherHelper.unwrapExtraKey(session, password)
                : CipherHelper.unwrapSessionKey(session, password);
        // The check is the first 4 bytes of SHA-256 over the material followed by checkData.
        byte[] combined = CipherHelper.combine(material, checkData);
        byte[] check = DigitCodec.copyRange(combined, 0, 4);
        // The unwrapped material and the full digest are wiped, so only the 4-byte check leaves
        // this method.
        CryptoUtil.wipe(material);
        CryptoUtil.wipe(combined);
        return check;
    }
}
