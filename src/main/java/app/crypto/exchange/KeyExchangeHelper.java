/*
 * Supplies the elliptic-curve and symmetric steps of a key exchange. generateKeyPair makes a key
 * pair on a named curve, and deriveSessionKey multiplies the peer's public point by the local
 * private scalar, encodes that point with PointCodec and hashes it down to 16 bytes.
 * createDataBlock yields a 16-byte key from a string, and encryptOrDecrypt or transformBlock apply
 * a cipher with such a key. The static SecureRandom is the only state shared between calls.
 */
package app.crypto.exchange;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import app.crypto.config.CryptoConstants;

import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.zaltenor.client.exceptions.ZALTENORException;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class KeyExchangeHelper {
    private static SecureRandom random = new SecureRandom();

    public static AsymmetricCipherKeyPair generateKeyPair() {
        // The curve name is revealed at runtime, and computeSharedPoint and PointCodec reveal the
        // same text, so keys and points all lie on one curve.
        X9ECParameters curve = ECNamedCurveTable.getByName(CryptoUtil.revealText("1DA42178614F791A8412"));
        ECCurve domain = curve.getCurve();
        ECDomainParameters domainParams = new ECDomainParameters(domain, curve.getG(), curve.getN(), curve.getH());
        ECKeyGenerationParameters keyGenParams = new ECKeyGenerationParameters(domainParams, random);
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(keyGenParams);
        return generator.generateKeyPair();
    }

    private static ECPoint.Fp computeSharedPoint(ECPrivateKeyParameters privateKey, ECPublicKeyParameters publicKey) {
        X9ECParameters curve = ECNamedCurveTable.getByName(CryptoUtil.revealText("1DA42178614F791A8412"));
        ECCurve.Fp domain = (ECCurve.Fp)curve.getCurve();
        ECPoint point = publicKey.getQ();
        BigInteger bigX = point.getAffineXCoord().toBigInteger();
        BigInteger bigY = point.getAffineYCoord().toBigInteger();
        // The peer's point is rebuilt on the freshly loaded curve from its affine coordinates, and
        // the product is normalized so that encodePointBytes can read affine x and y.
        return (ECPoint.Fp) domain.createPoint(bigX, bigY)
                .multiply(privateKey.getD()).normalize();
    }

    public static byte[] generateRandomBytes(int length) {
        return CryptoUtil.randomBytes(length).getOutput();
    }

    /**
     * Returns 16 bytes derived from key over 1024 iterations, or a fixed hex constant when key is
     * null or empty; toDecrypt selects keyHexB over keyHexA and CryptoUtil.stretchKey over the
     * local Kdf. String.getBytes uses the platform default charset.
     */
    public static byte[] createDataBlock(String key, boolean toDecrypt) {
        byte[] byteKey;
        if(CryptoUtil.isNullOrEmpty(key)) {
            byteKey = toDecrypt ? CryptoUtil.hexToBytes(CryptoConstants.keyHexB) : CryptoUtil.hexToBytes(CryptoConstants.keyHexA);
        }
        else {
            String salt = CryptoUtil.revealText("5D");
            // Derive a symmetric key from the key and salt
            byteKey = toDecrypt ? CryptoUtil.stretchKey((byte) 3, key.getBytes(), salt.getBytes(), 1024, 16).getOutput()
                    : Kdf.kdf(key.getBytes(), salt.getBytes(), 1024, 16);
        }
        return byteKey;
    }

    /**
     * Runs AES in CBC mode with padding over input; a null iv initialises the cipher with the key
     * alone. Any failure, such as a wrong key length or bad padding on decryption, is rethrown as
     * ZALTENORException with code -4501.
     */
    public static byte[] encryptOrDecrypt(boolean encrypt, byte[] derivedKey, byte[] input, byte[] iv) throws ZALTENORException {
        try {
            // Construct an AES cipher engine and wrap it in a cipher block chain with padding facility
            BlockCipher aes = AESEngine.newInstance();
            CipherParameters key = new KeyParameter(derivedKey);
            CipherParameters cipherKey = iv != null ? new ParametersWithIV(key, iv) : key;
            BlockCipher cipher = CBCBlockCipher.newInstance(aes);
            BufferedBlockCipher bufferedBlockCipher = new PaddedBufferedBlockCipher(cipher);

            // initialize parameters and generate the cipher data
            bufferedBlockCipher.init(encrypt, cipherKey);
            // getOutputSize is an upper bound: encrypting 20 bytes reserves 32, processByte emits
            // 16 once the 16th byte arrives, and doFinal pads and emits the last 16.
            int outputSize = bufferedBlockCipher.getOutputSize(input.length);
            byte[] tempOutputBuffer = new byte[outputSize];
            int offset = 0;
            for (int i = 0; i < input.length; i++) {
                offset += bufferedBlockCipher.processByte(input[i], tempOutputBuffer, offset);
            }
            offset += bufferedBlockCipher.doFinal(tempOutputBuffer, offset);

            // offset holds the real length, which is shorter than the reserve after decryption
            // strips padding, so the buffer is trimmed.
            byte[] finalOutputBuffer = new byte[offset];
            System.arraycopy(tempOutputBuffer, 0, finalOutputBuffer, 0, offset);
            return finalOutputBuffer;
        }
        catch(Exception e) {
            throw new ZALTENORException(-4501, e);
        }
    }

    public static byte[] deriveSessionKey(ECPrivateKeyParameters privateKey, ECPublicKeyParameters publicKey) {
        byte[] inputToHash = PointCodec.encodePointBytes(computeSharedPoint(privateKey, publicKey));
        // The digest comes from CryptoUtil with selector 3 and must be at least 16 bytes long, or
        // the copy below throws.
        com.cyvevex.digipass.sdk.utils.utilities.CryptoResult digest = CryptoUtil.hash((byte) 3, inputToHash);
        byte[] sessionKey = new byte[16];
        System.arraycopy(digest.getOutput(), 0, sessionKey, 0, 16);
        return sessionKey;
    }

    public static byte[] transformBlock(boolean encrypt, byte[] key, byte[] inputBytes, byte[] iv) {
        return (encrypt ? CryptoUtil.encrypt((byte) 3, (byte) 3, key, iv, inputBytes)
                : CryptoUtil.decrypt((byte) 3, (byte) 3, key, iv, inputBytes)).getOutput();
    }

}
