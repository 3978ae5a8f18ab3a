/*
 * Derives a key of any requested length from a secret and an optional salt with PBKDF2 over
 * HMAC-SHA256. derive splits the length into 32-byte blocks numbered from 1, and computeBlock
 * fills each block by chaining HMAC rounds and XORing their outputs together. The one MAC and its
 * block buffer are static and shared by all calls, so derive is synchronized and computeBlock must
 * run only under that lock.
 */
package com.cyvevex.dp4mobile.common.utils.kdf;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

public class Pbkdf2 {

    private static final HMac prf = new HMac(new SHA256Digest());
    private static final int digestLength = prf.getMacSize();
    /**
     * Holds the latest round's HMAC output, which is also the next round's input.
     */
    private static final byte[] blockBuffer = new byte[digestLength];

    private static void computeBlock(byte[] secret, byte[] salt, int iterations, byte[] indexBuffer, byte[] output, int offset) {
        KeyParameter keyParam = new KeyParameter(secret);

        prf.init(keyParam);
        if (salt != null) {
            prf.update(salt, 0, salt.length);
        }
        prf.update(indexBuffer, 0, indexBuffer.length);
        prf.doFinal(blockBuffer, 0);

        // Fill in the initial output
        System.arraycopy(blockBuffer, 0, output, offset, blockBuffer.length);

        // The first round ran above, so `iterations` of 1 yields that first HMAC alone.
        for (int i = 1; i < iterations; ++i) {
            prf.init(keyParam);
            prf.update(blockBuffer, 0, blockBuffer.length);
            prf.doFinal(blockBuffer, 0);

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

    /**
     * Synchronized: the MAC and its block buffer are shared by every call.
     */
    public static synchronized byte[] derive(byte[] secret, byte[] salt, int iterations, int length) {
        checkParameters(secret, iterations);

        // Ceiling division: a length of 40 gives (40 + 31) / 32 = 2 blocks, or 64 bytes, which are
        // cut to 40 below.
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

    /**
     * Block 1 is written as bytes 00 00 00 01 and hashed after the salt.
     */
    private static void writeBigEndianInt(int i, byte[] dest) {
        dest[0] = (byte) (i >>> 24);
        dest[1] = (byte) (i >>> 16);
        dest[2] = (byte) (i >>> 8);
        dest[3] = (byte) i;
    }
}
