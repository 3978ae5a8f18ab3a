package com.cyvevex.dp4mobile.common.models.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.utils.FadParser;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import server.ActivationServer;

/**
 * The rules that the activation reads from a token's static vector.
 */
public class SessionRulesTest {

    /** The stand-in's static vector with its flags byte (30) replaced. */
    private static FadParser token(int flags) {
        byte[] vector = CryptoUtil.hexToBytes(new ActivationServer("key".getBytes(StandardCharsets.US_ASCII))
                .activate("VDS1234567").staticVector);
        vector[30] = (byte) flags;
        return new FadParser(vector);
    }

    @Test
    public void theCodeLengthIsTheOneThatTheEngineReads() {
        // A check digit (0x80) on one decimal block, two decimal blocks (0x40), two hexadecimal blocks (0x10).
        assertEquals(21, SessionRules.getCodeLength(token(0x80)));
        assertEquals(40, SessionRules.getCodeLength(token(0x40 | 0x08)));
        assertEquals(32, SessionRules.getCodeLength(token(0x40 | 0x10)));
    }

    @Test
    public void aCryptoApplicationThatTheTokenLacksHasNoSlots() {
        FadParser token = token(0x80);
        assertTrue(SessionRules.hasNoSlots(token, 0));
        assertFalse(SessionRules.isSlotConflict(token, 0));
        assertTrue(SessionRules.hasNoSlots(token, 1));
        assertFalse(SessionRules.hasNoSlots(token, 2));
    }
}
