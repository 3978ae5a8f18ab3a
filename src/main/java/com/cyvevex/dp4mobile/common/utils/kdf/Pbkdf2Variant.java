package com.cyvevex.dp4mobile.common.utils.kdf;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * A PBKDF2-like derivation with SHA-256. Each round keys the HMAC with the previous value and
 * takes the secret as the message, so results differ from Pbkdf2.
 */
public class Pbkdf2Variant {

    /**
     * Computes one block of a derived key.
     *
     * @param secret     The secret value to derive from
     * @param key        Output buffer where the derived key is stored
     * @param offset     Position in {@code key} to write the derived block
     * @param salt       The salt to derive from
     * @param iterations The number of iterations to compute
     * @param blockIndex Index of the block to compute
     */
    private static void computeBlock(byte[] secret, byte[] key, int offset, byte[] salt, int iterations, int blockIndex) {
        // block accumulates the XOR of all rounds; saltIndex starts as salt || blockIndex

        byte[] block = new byte[32];
        // salt must not be null. saltIndex holds salt followed by 4 index bytes.
        byte[] saltIndex = new byte[salt.length + 4];

        System.arraycopy(salt, 0, saltIndex, 0, salt.length);
        // The byte cast keeps the low 8 bits of each quotient, so 1 is written as 00 00 00 01.
        writeBigEndianInt(saltIndex, salt.length, blockIndex);

        // Each round: saltIndex = HMAC keyed with saltIndex over the secret, then block ^= saltIndex
        for (int i = 0; i < iterations; ++i) {
            // The argument order is (message, key): the secret is hashed under the key saltIndex.
            // With 0 or fewer iterations the block stays all zeros.
            saltIndex = hmac(secret, saltIndex);
            xorInto(block, saltIndex);
        }

        // 32 is the SHA-256 output size.
        System.arraycopy(block, 0, key, offset, 32);
    }

    private static void writeBigEndianInt(byte[] array, int offset, int value) {
        array[offset + 0] = (byte) (value / 16777216);
        array[offset + 1] = (byte) (value / 65536);
        array[offset + 2] = (byte) (value / 256);
        array[offset + 3] = (byte) (value);
    }

    /**
     * Derives a key from a secret with a PBKDF2-like algorithm.
     *
     * @param secret     The secret value to derive from
     * @param salt       The salt to derive from
     * @param iterations The number of iterations to compute
     * @param length     The expected length (in bytes) of the key
     * @return A derived key
     */
    public static byte[] derive(byte[] secret, byte[] salt, int iterations, int length) {
        int blockCount = Math.max(length, 32);
        int lastBlockLength = length - (blockCount - 1) * 32;
        byte[] key = new byte[blockCount * 32];
        int keyIndex = 0;

        // Computes blocks
        for (int i = 1; i <= blockCount; ++i) {
            // Blocks are numbered from 1 and written back to back, 32 bytes apart.
            computeBlock(secret, key, keyIndex, salt, iterations, i);
            keyIndex += 32;
        }

        // Truncate the key to the requested length
        if (lastBlockLength < 32) {
            byte[] temp = new byte[length];
            System.arraycopy(key, 0, temp, 0, length);
            return temp;
        }
        return key;
    }

    /**
     * Computes an HMAC over {@code message} keyed with {@code key}.
     */
    private static byte[] hmac(byte[] message, byte[] key) {
        // A new digest and MAC are created per call, so no state is shared between threads.
        SHA256Digest digest = new SHA256Digest();
        byte[] hmac = new byte[digest.getDigestSize()];

        HMac mac = new HMac(digest);
        mac.init(new KeyParameter(key));
        mac.update(message, 0, message.length);

        mac.doFinal(hmac, 0);

        return hmac;
    }

    /**
     * block must be at least as long as state; both are 32 bytes here.
     */
    private static void xorInto(byte[] state, byte[] block) {
        for (int i = 0; i < state.length; ++i) {
            state[i] ^= block[i];
        }
    }
}
