package com.cyvevex.digipass.mobile.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.sdk.SdkBridge;

import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.managers.SecretStore;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionData;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ActivationServer;

/**
 * Job 3: the manual activation from the launcher, and the next start with the account.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    /**
     * The app accepts the codes that this server computes from its master key. A shared static
     * instance lets the other tests activate with the same data.
     */
    static final ActivationServer SERVER = new ActivationServer(
            "stand-in master key".getBytes(StandardCharsets.US_ASCII));

    @Test
    public void activatesFromTheLauncherAndAsksThePasswordAtTheNextStart() throws Exception {
        // The response of the first activation's crypto application (screen 23), then the main screen.
        activate(Launcher.start(), "VDS1234567", SERVER.activate("VDS1234567").activationCode, "2468").waitFor(23)
                .tap("OK").waitFor(20);
        assertEquals("VDS1234567", AbstractStorageManager.getActiveCryptoInfo().getLabel());

        // A new start, with no account chosen yet and the held secret gone (as after the inactivity time): the
        // stored account is chosen and its password asked.
        AppController.getInstance().setCurrentActivation(null);
        // The held secret is cleared so that the start has to ask for the password again.
        SecretStore.clearSecret();
        Launcher launcher = Launcher.start().waitFor(19);
        // One password is computed before the password is typed and one after, so a time step
        // ending in between still matches one of them.
        List<String> expected = Arrays.asList(otp("2468"), null);
        launcher.type("Local password", "2468").tap("OK").waitFor(24);
        expected.set(1, otp("2468"));
        // Under the texts of the first activation's PostActivation.
        assertEquals(Arrays.asList("One-time password", "Your code:"), launcher.texts().subList(0, 2));
        assertTrue(launcher.texts() + " " + expected,
                launcher.texts().contains(expected.get(0)) || launcher.texts().contains(expected.get(1)));
    }

    @Test
    public void refusesAWrongCodeAndALongPasswordWithTheProfilesTexts() throws Exception {
        String code = SERVER.activate("VDS7654321").activationCode;
        // The code belongs to another serial, so it must be refused.
        Launcher launcher = activate(Launcher.start(), "VDS7654321", SERVER.activate("VDS1234567").activationCode, "2468");
        assertEquals("The activation code is invalid.", launcher.answerPopup());
        // "2486" swaps two digits of the password typed earlier, so the confirmation differs.
        launcher.type("Activation code", code).type("Confirmation password", "2486").tap("OK");
        assertEquals("The confirmation password does not match to the password.", launcher.answerPopup());
        // Nine characters is one more than the maximum of 8.
        launcher.type("Create local password", "123456789").type("Confirmation password", "123456789").tap("OK");
        assertEquals("The local password is too long. The maximal length is 8.", launcher.answerPopup());

        // A second serial with its own code activates with the profile's one static vector.
        launcher.type("Create local password", "2468").type("Confirmation password", "2468").tap("OK").waitFor(23)
                .tap("OK").waitFor(20);
        assertEquals("VDS7654321", AbstractStorageManager.getActiveCryptoInfo().getLabel());
    }

    @Test
    public void aNewSessionForcedWithNoAccountChosenStartsTheActivation() throws Exception {
        Launcher launcher = Launcher.start().waitFor(21);
        AppController.getInstance().setCurrentActivation(null);
        // This forces a first launch while no account is chosen.
        AppController.getInstance().showFirstLaunch(true);
        launcher.tap("Manual activation").waitFor(9);
    }

    /**
     * Fills the manual activation form and confirms it. The caller waits for the resulting screen.
     */
    static Launcher activate(Launcher launcher, String serial, String code, String password) {
        return launcher.tap("Manual activation").waitFor(9)
                .type("Serial number", serial).type("Activation code", code)
                .type("Create local password", password).type("Confirmation password", password).tap("OK");
    }

    /** The one-time password that the engine computes for the stored token and the time now. */
    static String otp(String password) throws Exception {
        return otp(password, 0);
    }

    /** The one-time password that the engine computes for the stored token, this many seconds ago. */
    static String otp(String password, long secondsAgo) throws Exception {
        TransactionData account = AbstractStorageManager.getInstance().getData().getItems().get(0);
        // The time is the stored timestamp minus secondsAgo. Application 1 is the one-time
        // password application.
        return SdkBridge.activateText(account.getStaticVector(), account.getDynamicVector(), password,
                AbstractStorageManager.getInstance().getData().getTimestamp(false) - secondsAgo, 1,
                AbstractKeyManager.getInstance().getUserKey(), null).getResponse();
    }
}
