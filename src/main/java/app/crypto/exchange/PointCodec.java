package app.crypto.exchange;

import bc.org.bouncycastle.crypto.t.e_2;
import bc.org.bouncycastle.crypto.t.f_2;

import c.a.a.b.a.g;

import com.cyvevex.digipass.sdk.utils.utilities.b_2;

import java.math.BigInteger;

public final class PointCodec {
    public static e_2 parsePrivateKey(String input) {
        c.a.a.a.a.b_2 curve = c.a.a.a.a.a_2.b(b_2.z("1DA42178614F791A8412"));
        bc.org.bouncycastle.crypto.t.c_2 domainParams = new bc.org.bouncycastle.crypto.t.c_2(curve.u(), curve.v(), curve.A(), curve.y());
        BigInteger bigD = new BigInteger(input, 16);
        return new e_2(bigD, domainParams);
    }

    public static String encodePrivateKey(e_2 privateKey) {
        String sk = privateKey.b().toString(16).toUpperCase();
        while (sk.length() != 64) {
            sk = b_2.z("5D") + sk;
        }
        return sk;
    }

    public static String encodePublicKey(f_2 publicKey) {
        String xorg = publicKey.b().m().s().toString(16);
        while (xorg.length() != 64) {
            xorg = b_2.z("5D") + xorg;
        }
        String yorg = publicKey.b().o().s().toString(16);
        while (yorg.length() != 64) {
            yorg = b_2.z("5D") + yorg;
        }
        return xorg + yorg;
    }

    public static byte[] encodePointBytes(g.d_2 pkey) {
        String x = pkey.m().s().toString(16);
        while (x.length() != 64) {
            x = b_2.z("5D") + x;
        }
        byte[] bytesX = reverseBytes(b_2.o(x));
        String y = pkey.o().s().toString(16);
        while (y.length() != 64) {
            y = b_2.z("5D") + y;
        }
        byte[] bytesY = reverseBytes(b_2.o(y));
        String inputToHash = b_2.e(bytesX) + b_2.e(bytesY);
        return b_2.o(inputToHash);
    }

    private static byte[] reverseBytes(byte[] e) {
        byte[] rev_e = new byte[e.length];
        for (int i = 0; i < e.length; i++) {
            rev_e[i] = e[e.length - i - 1];
        }
        return rev_e;
    }

    public static f_2 parsePublicKey(String input) {
        c.a.a.a.a.b_2 curve = c.a.a.a.a.a_2.b(b_2.z("1DA42178614F791A8412"));
        bc.org.bouncycastle.crypto.t.c_2 domainParams = new bc.org.bouncycastle.crypto.t.c_2(curve.u(), curve.v(), curve.A(), curve.y());

        String strX = input.substring(0, 64);
        String strY = input.substring(64, 128);
        BigInteger bigX = new BigInteger(strX, 16);
        BigInteger bigY = new BigInteger(strY, 16);
        g point = curve.u().j(bigX, bigY, false);
        return new f_2(point, domainParams);
    }
}
