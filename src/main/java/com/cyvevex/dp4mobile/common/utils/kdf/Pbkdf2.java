package com.cyvevex.dp4mobile.common.utils.kdf;

import bc.org.bouncycastle.crypto.l.c_2;
import bc.org.bouncycastle.crypto.q.a_2;
import bc.org.bouncycastle.crypto.t.g;

public class Pbkdf2 {

    private static final a_2 prf = new a_2(new c_2());
    private static final int digestLength = prf.a();
    private static final byte[] blockBuffer = new byte[digestLength];

    private static void computeBlock(byte[] secret, byte[] salt, int iterations, byte[] indexBuffer, byte[] output, int offset) {
        g keyParam = new g(secret);

        prf.e(keyParam);
        if (salt != null) {
            prf.f(salt, 0, salt.length);
        }
        prf.f(indexBuffer, 0, indexBuffer.length);
        prf.d(blockBuffer, 0);

        // Fill in the initial output
        System.arraycopy(blockBuffer, 0, output, offset, blockBuffer.length);

        for (int i = 1; i < iterations; ++i) {
            prf.e(keyParam);
            prf.f(blockBuffer, 0, blockBuffer.length);
            prf.d(blockBuffer, 0);

            // XOR the "result" values
            for (int j = 0; j != blockBuffer.length; ++j) {
                output[offset + j] ^= blockBuffer[j];
            }
        }
    }

    private static void checkParameters(byte[] secret, int iterations) {
        if (secret == null) {
            throw new IllegalArgumentException("The password to derive must not be null");
        }
        if (iterations <= 0) {
            throw new IllegalArgumentException("The iteration counter must be higher than 0");
        }
    }

    public static byte[] derive(byte[] secret, byte[] salt, int iterations, int length) {
        checkParameters(secret, iterations);

        int blockCount = (length + digestLength - 1) / digestLength;
        byte[] indexBuffer = new byte[4];
        byte[] output = new byte[blockCount * digestLength];

        for (int i = 1; i <= blockCount; ++i) {
            // Write the block index and update the output
            writeBigEndianInt(i, indexBuffer);
            computeBlock(secret, salt, iterations, indexBuffer, output, (i - 1) * digestLength);
        }

        byte[] ret = new byte[length];
        System.arraycopy(output, 0, ret, 0, length);

        return ret;
    }

    private static void writeBigEndianInt(int i, byte[] dest) {
        dest[0] = (byte) (i >>> 24);
        dest[1] = (byte) (i >>> 16);
        dest[2] = (byte) (i >>> 8);
        dest[3] = (byte) i;
    }
}
