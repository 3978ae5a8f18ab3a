package app.crypto.exchange;

import bc.org.bouncycastle.crypto.t.e_2;
import bc.org.bouncycastle.crypto.t.f_2;
import bc.org.bouncycastle.crypto.t.h;

import app.crypto.config.CryptoConstants;

import c.a.a.b.a.d_2;
import c.a.a.b.a.g;

import com.cyvevex.digipass.sdk.utils.utilities.b_2;
import com.cyvevex.zaltenor.client.exceptions.ZALTENORException;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class KeyExchangeHelper {
    private static SecureRandom random = new SecureRandom();

    public static bc.org.bouncycastle.crypto.a_2 createAgreement() {
        c.a.a.a.a.b_2 curve = c.a.a.a.a.a_2.b(b_2.z("1DA42178614F791A8412"));
        d_2 domain = curve.u();
        bc.org.bouncycastle.crypto.t.c_2 domainParams = new bc.org.bouncycastle.crypto.t.c_2(domain, curve.v(), curve.A(), curve.y());
        bc.org.bouncycastle.crypto.t.d_2 sk = new bc.org.bouncycastle.crypto.t.d_2(domainParams, random);
        bc.org.bouncycastle.crypto.o.a_2 agreement = new bc.org.bouncycastle.crypto.o.a_2();
        agreement.c(sk);
        return agreement.b();
    }

    private static g.d_2 computeSharedPoint(e_2 agreement, f_2 wrap) {
        c.a.a.a.a.b_2 curve = c.a.a.a.a.a_2.b(b_2.z("1DA42178614F791A8412"));
        d_2.e_2 domain = (d_2.e_2)curve.u();
        BigInteger order = domain.E();
        g point = wrap.b();
        BigInteger bigX = point.m().s();
        BigInteger bigY = point.o().s();
        c.a.a.b.a.e_2.b_2 XX = new c.a.a.b.a.e_2.b_2(order, bigX);
        c.a.a.b.a.e_2.b_2 YY = new c.a.a.b.a.e_2.b_2(order, bigY);
        return (g.d_2) (new g.d_2(domain, XX, YY))
                .u(agreement.b());
    }

    public static byte[] randomBytes(int length) {
        return b_2.l(length).a();
    }

    public static byte[] deriveKeyBytes(String key, boolean toDecrypt) {
        byte[] byteKey;
        if(b_2.v(key)) {
            byteKey = toDecrypt ? b_2.o(CryptoConstants.keyHexB) : b_2.o(CryptoConstants.keyHexA);
        }
        else {
            String salt = b_2.z("5D");
            // Derive a symmetric key from the key and salt
            byteKey = toDecrypt ? b_2.h((byte) 3, key.getBytes(), salt.getBytes(), 1024, 16).a()
                    : Kdf.kdf(key.getBytes(), salt.getBytes(), 1024, 16);
        }
        return byteKey;
    }

    public static byte[] crypt(boolean encrypt, byte[] derivedKey, byte[] dataToEncrypt, byte[] userIdBytes) throws ZALTENORException {
        try {
            // Construct an AES cipher engine and wrap it in a cipher block chain with padding facility
            bc.org.bouncycastle.crypto.m.a_2 aes = new bc.org.bouncycastle.crypto.m.a_2();
            bc.org.bouncycastle.crypto.d_2 key = new bc.org.bouncycastle.crypto.t.g(derivedKey);
            bc.org.bouncycastle.crypto.d_2 cipherKey = userIdBytes != null ? new h(key, userIdBytes) : key;
            bc.org.bouncycastle.crypto.r.a_2 cipher = new bc.org.bouncycastle.crypto.r.a_2(aes);
            bc.org.bouncycastle.crypto.c_2 bufferedBlockCipher = new bc.org.bouncycastle.crypto.s.b_2(cipher);

            // initialize parameters and generate the cipher data
            bufferedBlockCipher.e(encrypt, cipherKey);
            int outputSize = bufferedBlockCipher.c(dataToEncrypt.length);
            byte[] tempOutputBuffer = new byte[outputSize];
            int offset = 0;
            for (int i = 0; i < dataToEncrypt.length; i++) {
                offset += bufferedBlockCipher.f(dataToEncrypt[i], tempOutputBuffer, offset);
            }
            offset += bufferedBlockCipher.a(tempOutputBuffer, offset);

            byte[] finalOutputBuffer = new byte[offset];
            System.arraycopy(tempOutputBuffer, 0, finalOutputBuffer, 0, offset);
            return finalOutputBuffer;
        }
        catch(Exception e) {
            throw new ZALTENORException(-4501, e);
        }
    }

    public static byte[] deriveSessionKey(e_2 agreement, f_2 wrap) {
        byte[] inputToHash = PointCodec.encodePointBytes(computeSharedPoint(agreement, wrap));
        com.cyvevex.digipass.sdk.utils.utilities.d_2 digest = b_2.m((byte) 3, inputToHash);
        byte[] bytes_shKey = new byte[16];
        System.arraycopy(digest.a(), 0, bytes_shKey, 0, 16);
        return bytes_shKey;
    }

    public static byte[] computeTag(boolean encrypt, byte[] key, byte[] inputBytes, byte[] iv) {
        return (encrypt ? b_2.i((byte) 3, (byte) 3, key, iv, inputBytes)
                : b_2.f((byte) 3, (byte) 3, key, iv, inputBytes)).a();
    }

}
