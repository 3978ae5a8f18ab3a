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
        // StandInServer.PORT is fixed because this test does not re-point the profile's requests.
        server = new StandInServer(StandInServer.PORT, "stand-in master key".getBytes(StandardCharsets.US_ASCII), null);
        // REG001 with authorization code 123456 gives the serial VDS1112223, with activation
        // password 7531.
        server.register("REG001", "123456", "VDS1112223", "7531");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void activatesWithTheServersDataAndShowsItsConfirmation() throws Exception {
        // The wrong authorization code is refused on the first screen.
        Launcher launcher = registration(Launcher.start(), "654321", "1357");
        assertEquals("The registration identifier or the authorization code is wrong.", launcher.answerPopup());

        // The activation password 1357 is still wrong. It is only found invalid after the local
        // password has been set and confirmed.
        launcher.type("Authorization code", "123456").tap("OK").waitFor(12);
        launcher.type("Create local password", "2468").type("Confirmation password", "2486").tap("OK");
        assertEquals("The confirmation password does not match to the password.", launcher.answerPopup());
        launcher.type("Confirmation password", "2468").tap("OK");
        assertEquals("The activation password is invalid.", launcher.answerPopup());

        // Back to the first screen, and again with the right activation password; the stand-in checks the
        // confirmation's one-time password.
        registration(launcher.tap("Back").waitFor(21), "123456", "7531").waitFor(12)
                .type("Create local password", "2468").type("Confirmation password", "2468").tap("OK");
        // Its OK ends the activation: the main screen.
        assertEquals("The token VDS1112223 is activated.", launcher.answerPopup());
        launcher.waitFor(20);
        assertEquals("VDS1112223", AbstractStorageManager.getActiveCryptoInfo().getLabel());
    }

    private static Launcher registration(Launcher launcher, String authorizationCode, String activationPassword) {
        return launcher.tap("Online activation").waitFor(10).type("Identifier", "REG001")
                .type("Authorization code", authorizationCode).type("Activation password", activationPassword).tap("OK");
    }
}
