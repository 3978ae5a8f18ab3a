package com.cyvevex.dp4mobile.common.utils.kdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.crypto.exchange.Kdf;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Pbkdf2Variant derives the key that the key exchange derives with Kdf.kdf.
 */
public class Pbkdf2VariantTest {

    @Test
    public void derivesTheSameKeyAsTheKeyExchangesKdf() {
        final byte[] secret = "shared secret".getBytes(StandardCharsets.UTF_8);
        final byte[] salt = "salt".getBytes(StandardCharsets.UTF_8);
        // Less than one block (the key exchange's 16 bytes) and more than one.
        for (int length : new int[] {16, 40}) {
            final byte[] key = Pbkdf2Variant.derive(secret, salt, 1024, length);
            assertEquals(length, key.length);
            assertArrayEquals(Kdf.kdf(secret, salt, 1024, length), key);
        }
    }
}
