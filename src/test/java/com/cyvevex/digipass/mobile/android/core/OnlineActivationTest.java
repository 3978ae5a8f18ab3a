package com.cyvevex.digipass.mobile.android.core;

import static org.junit.Assert.assertEquals;

import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/**
 * Job 3 online: the activation data from the stand-in server that the profile names, and its confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineActivationTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(StandInServer.PORT, "stand-in master key".getBytes(StandardCharsets.US_ASCII), null);
        server.register("REG001", "123456", "VDS1112223", null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void activatesWithTheServersDataAndShowsItsConfirmation() throws Exception {
        Launcher launcher = Launcher.start().tap("Online activation").waitFor(10);
        launcher.type("Identifier", "REG001").type("Authorization code", "654321").tap("OK");
        assertEquals("The registration identifier or the authorization code is wrong.", launcher.answerPopup());

        launcher.type("Authorization code", "123456").tap("OK").waitFor(12);
        launcher.type("Create local password", "2468").type("Confirmation password", "2468").tap("OK");
        assertEquals("The token VDS1112223 is activated.", launcher.answerPopup());
        launcher.back().waitFor(20);
        assertEquals("VDS1112223", AbstractStorageManager.getActiveCryptoInfo().getLabel());
    }
}
