/*
 * Generates client key material for an elliptic-curve key exchange, completes the exchange from
 * server-supplied hex values, decrypts activation data, and validates check characters on numeric
 * strings. generateBasicKeys and generateSecureKeys return a fresh key pair, a data-block key
 * built from the caller's key, a 4-byte nonce, a 16-byte IV and a tag over the public key and
 * nonce. generateSessionKey takes the same dataBlockKey, privateKey, clientNonce and initialVector
 * alongside the server's encrypted public key and nonces. It derives a session key, checks the
 * echoed nonce and re-encrypts the server nonce, and decryptActivationData runs it first. Failures
 * surface as ZALTENORException with negative codes, and unexpected exceptions become -4501.
 */
package zaltenor.crypto;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

import app.crypto.exchange.KeyExchangeHelper;
import app.crypto.exchange.PointCodec;
import app.crypto.model.FiveValueRecord;
import app.crypto.model.ProtectedPayload;
import app.crypto.model.TripleValue;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.zaltenor.client.exceptions.ZALTENORException;

import java.io.ByteArrayOutputStream;

public final class ZaltenorCodec {

    /**
     * Returns the digit that makes the Luhn sum a multiple of ten when appended. The start flag is
     * set so the rightmost element is always doubled. Example {7,9}: 7 stays, 9 doubles to 18 and
     * then becomes 9, the sum is 16, the remainder is 6, and the result is 4.
     */
    private static byte luhnCheckDigit(byte[] digits) {
        boolean doubled = false;
    
        if (digits.length % 2 != 0) {
            doubled = true;
        }
        int sum = 0;
        for (int i = 0; i < digits.length; i++) {
            int digit = digits[i];
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    // Doubled values reach at most 18 for inputs 0 to 9, so adding tens and units
                    // gives the digit sum, e.g. 14 becomes 5.
                    digit = (digit % 10) + (digit / 10);
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        int remainder = sum % 10;
        // A remainder of zero yields 0 instead of 10, keeping the result a single digit.
        return remainder != 0 ? (byte) (10 - remainder) : 0;
    }

    /**
     * strictKeys is only forwarded to createDataBlock, and it is the sole difference between
     * generateBasicKeys and generateSecureKeys.
     */
    private static FiveValueRecord generateKeys(String key, boolean  strictKeys) {
        try {
            // Only lengths over 512 are rejected here; a null key passes this check and reaches
            // createDataBlock.
            if (key != null && key.length() > 512) throw new ZALTENORException(-4502);
            AsymmetricCipherKeyPair keyPair = KeyExchangeHelper.generateKeyPair();
            String  publicKey = PointCodec.encodePublicKey((ECPublicKeyParameters) keyPair.getPublic());
            String privateKey = PointCodec.encodePrivateKey((ECPrivateKeyParameters) keyPair.getPrivate());
            byte[] dataBlockKeyBytes = KeyExchangeHelper.createDataBlock(key, strictKeys);
            String  dataBlockKey = CryptoUtil.bytesToHex(dataBlockKeyBytes);
            // Four random bytes give the 8 hex characters that validateSessionKeyFields later
            // requires of clientNonce.
            String  clientNonce = CryptoUtil.bytesToHex(KeyExchangeHelper.generateRandomBytes(4));
             // Sixteen bytes give the 32 hex characters required of initialVector.
             byte[] initialVectorBytes = KeyExchangeHelper.generateRandomBytes(16);
            String  initialVector = CryptoUtil.bytesToHex(initialVectorBytes);
            // The tag covers the hex public key followed by the 8 hex characters of clientNonce,
            // under the fresh 16-byte value saved as initialVector.
            String  publicKeyTag = CryptoUtil.bytesToHex(KeyExchangeHelper.transformBlock(true, dataBlockKeyBytes, CryptoUtil.hexToBytes(publicKey + clientNonce), initialVectorBytes));
            // Constructor order is dataBlockKey, publicKeyTag, privateKey, initialVector,
            // clientNonce, which differs from generateSessionKey's parameter order.
            return new FiveValueRecord(dataBlockKey, publicKeyTag, privateKey, initialVector, clientNonce);

        } catch (ZALTENORException e) {
            throw sneakyThrow(e);
        } catch (Exception e2) {
            throw sneakyThrow(new ZALTENORException(-4501, e2));
        }
    }

    /**
     * The decrypted hex must be the first half followed by an exact copy of clientNonce. The first
     * half is returned, so its length equals clientNonce's length. A shorter result makes substring
     * throw outside this method's catch.
     */
    private static String decryptAndVerify(String clientNonce, String encryptedNonces, byte[] sessionKey, String initialVector) throws ZALTENORException {
        String decryptedHex;

        try {
            // A decryption failure and a nonce mismatch both report -4524; only the wrapped cause
            // tells them apart.
            decryptedHex = CryptoUtil.bytesToHex(KeyExchangeHelper.encryptOrDecrypt(false, sessionKey, CryptoUtil.hexToBytes(encryptedNonces), CryptoUtil.hexToBytes(initialVector)));
        } catch (ZALTENORException e) {
            throw new ZALTENORException(-4524, e);
        }

        // Example: clientNonce "0a1b2c3d" and decryptedHex "99887766" followed by "0a1b2c3d" give
        // serverNonce "99887766". The comparison is case-sensitive, so clientNonce must use the
        // same hex letter case as bytesToHex output.
        String serverNonce = decryptedHex.substring(0, clientNonce.length());
        if (!clientNonce.equals(decryptedHex.substring(clientNonce.length()))) {
            throw new ZALTENORException(-4524);
        }
        return serverNonce;
    }

    /**
     * Checks the cipher, then the key, then the IV, and throws on the first failure. Key and IV
     * must be exactly 32 hex characters, 16 bytes, while the ciphertext only needs to be non-empty
     * hex. Length is tested before hex content, so a 31-character non-hex key reports -4530, not
     * -4531.
     */
    private static void validateHexKeys(String cipherHex, String keyHex, String ivHex) throws ZALTENORException {
        if (CryptoUtil.isNullOrEmpty(cipherHex)) {
            throw new ZALTENORException(-4532);
        } else if (!CryptoUtil.isHexString(cipherHex)) {
            throw new ZALTENORException(-4533);
        } else if (CryptoUtil.isNullOrEmpty(keyHex)) {
            throw new ZALTENORException(-4529);
        } else if (keyHex.length() != 32) {
            throw new ZALTENORException(-4530);
        } else if (!CryptoUtil.isHexString(keyHex)) {
            throw new ZALTENORException(-4531);
        } else if (CryptoUtil.isNullOrEmpty(ivHex)) {
            throw new ZALTENORException(-4521);
        } else if (ivHex.length() != 32) {
            throw new ZALTENORException(-4522);
        } else if (!CryptoUtil.isHexString(ivHex)) {
            throw new ZALTENORException(-4523);
        }
    }

    /**
     * Expected hex lengths are dataBlockKey 32, privateKey 64, encryptedServerPublicKey 128,
     * encryptedNonces 32, clientNonce 8 and initialVector 32, that is 16, 32, 64, 16, 4 and 16
     * bytes. Each field is tested for empty, then length, then hex, in that order, and the
     * initialVector codes are shared with validateHexKeys.
     */
    private static void validateSessionKeyFields(String dataBlockKey, String privateKey, String encryptedServerPublicKey, String encryptedNonces, String clientNonce, String initialVector) throws ZALTENORException {
        if (CryptoUtil.isNullOrEmpty(dataBlockKey)) {
            throw new ZALTENORException(-4503);
        } else if (dataBlockKey.length() != 32) {
            throw new ZALTENORException(-4504);
        } else if (!CryptoUtil.isHexString(dataBlockKey)) {
            throw new ZALTENORException(-4505);
        } else if (CryptoUtil.isNullOrEmpty(privateKey)) {
            throw new ZALTENORException(-4506);
        } else if (privateKey.length() != 64) {
            throw new ZALTENORException(-4507);
        } else if (!CryptoUtil.isHexString(privateKey)) {
            throw new ZALTENORException(-4508);
        } else if (CryptoUtil.isNullOrEmpty(encryptedServerPublicKey)) {
            throw new ZALTENORException(-4509);
        } else if (encryptedServerPublicKey.length() != 128) {
            throw new ZALTENORException(-4510);
        } else if (!CryptoUtil.isHexString(encryptedServerPublicKey)) {
            throw new ZALTENORException(-4511);
        } else if (CryptoUtil.isNullOrEmpty(encryptedNonces)) {
            throw new ZALTENORException(-4512);
        } else if (encryptedNonces.length() != 32) {
            throw new ZALTENORException(-4513);
        } else if (!CryptoUtil.isHexString(encryptedNonces)) {
            throw new ZALTENORException(-4514);
        } else if (CryptoUtil.isNullOrEmpty(clientNonce)) {
            throw new ZALTENORException(-4515);
        } else if (clientNonce.length() != 8) {
            throw new ZALTENORException(-4516);
        } else if (!CryptoUtil.isHexString(clientNonce)) {
            throw new ZALTENORException(-4517);
        } else if (CryptoUtil.isNullOrEmpty(initialVector)) {
            throw new ZALTENORException(-4521);
        } else if (initialVector.length() != 32) {
            throw new ZALTENORException(-4522);
        } else if (!CryptoUtil.isHexString(initialVector)) {
            throw new ZALTENORException(-4523);
        }
    }

    /**
     * The accepted length is 4 to 512 characters, and the last character must equal the check
     * character of the rest. byteDigits selects the byte-digit variant over the plain decimal one.
     */
    private static void validateChecksum(String message, boolean byteDigits) {
        try {
            if (CryptoUtil.isNullOrEmpty(message)) {
                throw new ZALTENORException(-4525);
            } else if (message.length() < 4) {
                throw new ZALTENORException(-4526);
            } else if (message.length() > 512) {
                throw new ZALTENORException(-4527);
            } else if (message.charAt(message.length() - 1) != ((!byteDigits ? luhnCheckChar(message.substring(0, message.length() - 1)) : checkDigitOfDigits(message.substring(0, message.length() - 1))))) {
                throw new ZALTENORException(-4528);
            }
        } catch (ZALTENORException e) {
            throw sneakyThrow(e);
        } catch (Exception e2) {
            throw sneakyThrow(new ZALTENORException(-4501, e2));
        }
    }

    /**
     * Writes each byte's signed value as decimal digits, always tens and units, with hundreds only
     * when nonzero. Bytes 49, 7 and 123 become 4,9 then 0,7 then 1,2,3.
     */
    private static byte[] toDigitBytes(byte[] bytes) {
        ByteArrayOutputStream digits = new ByteArrayOutputStream();
        for (int i = 0; i < bytes.length; i++) {
            byte value = bytes[i];
            int hundreds = value / 100;
            if (hundreds != 0) {
                digits.write(hundreds);
            }
            digits.write((value % 100) / 10);
            digits.write(value % 10);
        }

        return digits.toByteArray();
    }

    /**
     * Both ciphertexts are decrypted with the third value from generateSessionKey as key. The text
     * uses the platform default charset.
     */
    public static ProtectedPayload decryptActivationData(String dataBlockKey, String privateKey, String encryptedServerPublicKey, String encryptedNonces, String encryptedActivationData, String encryptedSignature, String clientNonce, String initialVector) throws ZALTENORException {
        try {
            // Any failure while deriving the session keeps its own code, and activation data is
            // only decrypted after the nonce check passes.
            TripleValue session = generateSessionKey(dataBlockKey, privateKey, encryptedServerPublicKey, encryptedNonces, clientNonce, initialVector);
            String activationData;
            try {
                activationData = new String(decryptBytes(encryptedActivationData, session.getThird(), initialVector));
            } catch (Exception e) {
                // decryptBytes throws ZALTENORException without declaring it
                if (!(e instanceof ZALTENORException)) {
                    // Other exception types reach the outer catch and become -4501.
                    throw e;
                }
                int errorCode = ((ZALTENORException) e).getErrorCode();
                // Key-format errors from the shared validation are remapped to codes specific to
                // encryptedActivationData.
                if (errorCode == -4532) {
                    throw new ZALTENORException(-4518);
                }
                // Only -4532 and -4533 are remapped, to -4518 and -4519; key or IV errors keep
                // their validateHexKeys codes.
                if (errorCode != -4533) {
                    throw e;
                }
                throw new ZALTENORException(-4519);
            }
            String signature;
            // A null, empty or "0" signature means none is present, and the payload carries null.
            if (CryptoUtil.isNullOrEmpty(encryptedSignature) || encryptedSignature.equals("0")) {
                signature = null;
            } else {
                try {
                    signature = new String(decryptBytes(encryptedSignature, session.getThird(), initialVector));
                } catch (Exception e) {
                    // Only the non-hex code is remapped, to -4520; the empty case never reaches
                    // here because of the check above.
                    if (e instanceof ZALTENORException && ((ZALTENORException) e).getErrorCode() == -4533) {
                        throw new ZALTENORException(-4520);
                    }
                    throw e;
                }
            }
            // ProtectedPayload receives the session's second value, the re-encrypted server nonce,
            // before its first, the session key hex.
            return new ProtectedPayload(activationData, signature, session.getSecond(), session.getFirst());
        } catch (ZALTENORException e) {
            throw sneakyThrow(e);
        } catch (Exception e2) {
            throw sneakyThrow(new ZALTENORException(-4501, e2));
        }
    }

    /**
     * keyHex is the key and cipherHex the ciphertext; the argument order differs from the order of
     * the hex arguments.
     */
    public static byte[] decryptBytes(String cipherHex, String keyHex, String ivHex) throws ZALTENORException {
        try {
            // Validation runs before any hex conversion, so malformed input reports a specific
            // code rather than the generic -4501.
            validateHexKeys(cipherHex, keyHex, ivHex);
            // false selects decryption, as in decryptAndVerify, while generateSessionKey passes
            // true to encrypt.
            return KeyExchangeHelper.encryptOrDecrypt(false,
                    CryptoUtil.hexToBytes(keyHex),
                    CryptoUtil.hexToBytes(cipherHex),
                    CryptoUtil.hexToBytes(ivHex));
        } catch (ZALTENORException e2) {
            throw sneakyThrow(e2);
        } catch (Exception e) {
            throw sneakyThrow(new ZALTENORException(-4501, e));
        }
    }


    public static TripleValue generateSessionKey(String dataBlockKey, String privateKey, String encryptedServerPublicKey, String encryptedNonces, String clientNonce, String initialVector) throws ZALTENORException {
        try {
            // All six fields are checked before any decoding or key derivation starts.
            validateSessionKeyFields(dataBlockKey, privateKey, encryptedServerPublicKey, encryptedNonces, clientNonce, initialVector);
            // Recovers the server public key from encryptedServerPublicKey using dataBlockKey and
            // initialVector before deriving the shared secret with privateKey.
            byte[] serverPublicKeyBytes = KeyExchangeHelper.transformBlock(false, CryptoUtil.hexToBytes(dataBlockKey), CryptoUtil.hexToBytes(encryptedServerPublicKey), CryptoUtil.hexToBytes(initialVector));
            String serverPublicKey = CryptoUtil.bytesToHex(serverPublicKeyBytes);
            // The shared secret from the client private key and the decrypted server public key
            // serves both to verify the nonces and to encrypt the reply.
            byte[] sessionKeyBytes = KeyExchangeHelper.deriveSessionKey(PointCodec.parsePrivateKey(privateKey), PointCodec.parsePublicKey(serverPublicKey));
            String sessionKey = CryptoUtil.bytesToHex(sessionKeyBytes);
            // Throws -4524 if the echoed client nonce differs, before any reply is built.
            String serverNonce = decryptAndVerify(clientNonce, encryptedNonces, sessionKeyBytes, initialVector);
            // A fresh IV per call means repeated calls with identical input return different
            // encryptedServerNonce and clientInitialVector values.
            byte[] clientInitialVectorBytes = KeyExchangeHelper.generateRandomBytes(16);
            String clientInitialVector = CryptoUtil.bytesToHex(clientInitialVectorBytes);
            String encryptedServerNonce = CryptoUtil.bytesToHex(KeyExchangeHelper.encryptOrDecrypt(true, sessionKeyBytes, CryptoUtil.hexToBytes(serverNonce), clientInitialVectorBytes));
            // Order is session key, encrypted server nonce, then clientInitialVector;
            // decryptActivationData reads them as first, second and third.
            return new TripleValue(sessionKey, encryptedServerNonce, clientInitialVector);
        } catch (ZALTENORException e) {
            throw sneakyThrow(e);
        } catch (Exception e2) {
            throw sneakyThrow(new ZALTENORException(-4501, e2));
        }
    }

    /**
     * Same as generateSecureKeys except that createDataBlock receives false.
     */
    public static FiveValueRecord generateBasicKeys(String key) throws ZALTENORException {
        return generateKeys(key, false);
    }

    public static FiveValueRecord generateSecureKeys(String key) throws ZALTENORException {
        return generateKeys(key, true);
    }

    /**
     * Doubling always starts at the first character whatever the length, and the result is the sum
     * modulo ten itself, not ten minus it. Example "123": 1 doubles to 2, 2 stays, 3 doubles to 6,
     * the sum is 10, and the result is '0'.
     */
    private static char luhnCheckChar(String digits) {
        byte[] bytes = digits.getBytes();

        int sum = 0;
        boolean doubled = true;
        for (int i = 0; i < bytes.length; i++) {
            // Subtracting 48 maps ASCII '0' to '9' onto 0 to 9.
            int digit = bytes[i] - 48;
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    // For doubled values 10 to 18, subtracting 9 equals summing their two digits.
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return (char) ((sum % 10) + 48);
    }

    private static char checkDigitOfDigits(String text) {
        // Adding 48 turns the digit 0 to 9 into its ASCII character.
        return (char) (luhnCheckDigit(toDigitBytes(text.getBytes())) + 48);
    }

    /**
     * Compares the last character with luhnCheckChar of the rest and reports codes -4525 to -4528.
     */
    public static void verifyCheckDigit(String message) throws ZALTENORException {
        validateChecksum(message, false);
    }

    /**
     * Expands each character's byte value into decimal digits before the check, so "1235" passes
     * here while the plain check needs "1230" for the same prefix.
     */
    public static void verifyCheckDigitStrict(String message) throws ZALTENORException {
        validateChecksum(message, true);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the throwable is rethrown as it is. The
        // RuntimeException return type lets callers write throw sneakyThrow(e) so the compiler
        // sees the branch end.
        throw (T) thrown;
    }

}
