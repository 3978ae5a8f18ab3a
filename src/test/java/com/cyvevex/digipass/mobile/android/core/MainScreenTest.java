package com.cyvevex.digipass.mobile.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.sdk.SdkBridge;

import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.managers.SecretStore;
import com.cyvevex.dp4mobile.common.models.action.ActionModel;
import com.cyvevex.dp4mobile.common.models.config.activation.TimeoutSettings;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionData;
import com.cyvevex.dp4mobile.common.models.view.SessionRules;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/**
 * Jobs 6, 7 and 8 from the main screen that shows after the activation: the profile's actions and settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static Launcher activated() {
        Launcher launcher = ActivationTest.activate(Launcher.start(), "VDS1234567",
                ActivationTest.SERVER.activate("VDS1234567").activationCode, "2468").waitFor(23).tap("OK").waitFor(20);
        List<String> rows = launcher.texts();
        // Each action and setting of the profile must show as a row.
        for (String row : new String[] {"One-time password", "Challenge-response", "Sign a transaction",
                "Change password"}) {
            assertTrue(rows.toString(), rows.contains(row));
        }
        // The token derivation setting only holds the biometric texts: it is no row.
        assertFalse(rows.toString(), rows.contains("Re-generate derivation code"));
        return launcher;
    }

    /** The code shown under its caption on the response screen. */
    private static String shownCode(Launcher launcher, String caption) {
        List<String> texts = launcher.texts();
        return texts.get(texts.indexOf(caption) + 1);
    }

    /** The numbers dialled since the last look, as the dialler reads them. */
    private static List<String> calls(Launcher launcher) {
        List<String> calls = new ArrayList<>();
        // Drains every started activity, so the next call sees only newer ones. Only tel: intents
        // count as calls.
        for (Intent started; (started = shadowOf(launcher.activity).getNextStartedActivity()) != null; ) {
            if ("tel".equals(started.getScheme())) {
                // The tel: URI's scheme-specific part is the number as the dialler gets it.
                calls.add(started.getData().getSchemeSpecificPart());
            }
        }
        return calls;
    }

    /** Asserts that the code shown is the one of this time step or, computed just before it ended, the previous. */
    private static void assertShown(String shown, Callable<String> expected, Callable<String> previous)
            throws Exception {
        // Computed after the screen was read. If a 30 s step ended in between, the code computed
        // 30 s earlier is accepted.
        String now = expected.call();
        assertTrue(shown + " " + now, shown.equals(now) || shown.equals(previous.call()));
    }

    @Test
    public void aServerActionOfACryptoApplicationThatTheTokenLacksIsRefused() throws Exception {
        activated();
        ActionModel action = new ActionModel();
        action.setCryptoAppIndexSet(true);
        // Index 9 with its flag set; the activated token has no such application.
        action.setCryptoAppIndex(9);
        assertFalse(SessionRules.isSlotValid(action));
    }

    @Test
    public void theOneTimePasswordShowsWithItsCaptionAndANewOneAfterItsTimeout() throws Exception {
        Launcher launcher = activated().tap("One-time password").waitFor(24);
        assertEquals("One-time password", launcher.texts().get(0));
        String first = shownCode(launcher, "Your code:");
        assertShown(first, () -> ActivationTest.otp("2468"), () -> ActivationTest.otp("2468", 30));

        // OutputData@timeout is 30 seconds, the token's time step too: the code is replaced by the next one.
        launcher.waitUntil(() -> !first.equals(shownCode(launcher, "Your code:")), "a new code", 35_000);
        assertShown(shownCode(launcher, "Your code:"), () -> ActivationTest.otp("2468"),
                () -> ActivationTest.otp("2468", 30));

        // DigipassInfo: the serial number and the time shift.
        launcher.tap("OK").waitFor(20).tap("DIGIPASS information").waitFor(27);
        assertTrue(launcher.texts().toString(), launcher.texts().contains("VDS1234567"));
        assertTrue(launcher.texts().toString(), launcher.texts().contains("Client/Server time shift: "));
    }

    @Test
    public void theCallDialsTheVoiceServerWithTheCodeAndTheServersIvrParametersOnce() throws Exception {
        // The stand-in's answer to the update check at start gives the IVR parameters.
        StandInServer server = new StandInServer(StandInServer.PORT,
                "stand-in master key".getBytes(StandardCharsets.US_ASCII), null);
        server.setIvrParameters("w", ",", true);
        try {
            Launcher launcher = activated().tap("Call the voice server").waitFor(24);
            String code = shownCode(launcher, "Your code:");
            // tel:0000000000p1;postd=%_OTP_%: the pause and the postd given, then the code; none for the next code.
            assertEquals(Arrays.asList("0000000000,1w" + code), calls(launcher));
            launcher.waitUntil(() -> !code.equals(shownCode(launcher, "Your code:")), "a new code", 35_000);
            // The code's replacement dials nothing.
            assertEquals(Arrays.asList(), calls(launcher));
        } finally {
            server.stop();
        }
    }

    @Test
    public void theChallengeAndTheSignatureTakeTheirDataFields() throws Exception {
        Launcher launcher = activated().tap("Challenge-response").waitFor(22);
        // Two digits is below the minimum length of 4.
        launcher.type("Challenge", "12").tap("OK");
        assertEquals("The minimal length for first data field is 4.", launcher.answerPopup());
        launcher.type("Challenge", "1234").tap("OK").waitFor(24);
        assertShown(shownCode(launcher, "Response:"), () -> response(0, "1234", ""), () -> response(30, "1234", ""));

        launcher.tap("OK").waitFor(20).tap("Sign a transaction").waitFor(22);
        // The account stays typed in when only the amount is retyped below.
        launcher.type("Amount", "12").type("Account", "BE68539007547034").tap("OK");
        assertEquals("The amount must have at least 4 digits.", launcher.answerPopup());
        launcher.type("Amount", "1000").tap("OK").waitFor(24);
        assertShown(shownCode(launcher, "Signature:"), () -> response(0, "1000", "BE68539007547034"),
                () -> response(30, "1000", "BE68539007547034"));
    }

    @Test
    public void aChangedPasswordIsTheOnlyOneThatWorksAndWrongOnesLockTheToken() throws Exception {
        Launcher launcher = activated().tap("Change password").waitFor(26);
        // The confirmation 9735 differs from 9753.
        launcher.type("Old password", "2468").type("New password", "9753").type("Confirmation password", "9735")
                .tap("OK");
        assertEquals("The confirmation password does not match to the password.", launcher.answerPopup());
        launcher.type("Confirmation password", "9753").tap("OK").waitFor(20);

        // The password is asked once the held one is gone.
        SecretStore.clearSecret();
        // Screen 18 asks for the password. The old one, 2468, now fails.
        launcher.tap("One-time password").waitFor(18).type("Local password", "2468").tap("OK");
        assertEquals("The validation of the password failed. Tries remaining: 2", launcher.answerPopup());
        launcher.type("Local password", "9753").tap("OK").waitFor(24);
        assertShown(shownCode(launcher, "Your code:"), () -> ActivationTest.otp("9753"),
                () -> ActivationTest.otp("9753", 30));

        SecretStore.clearSecret();
        launcher.tap("OK").waitFor(20).tap("One-time password").waitFor(18);
        // After one wrong try and then the right password, three wrong tries leave 2, 1, 0. So the
        // right password reset the count to 3.
        for (String tries : new String[] {"2", "1", "0"}) {
            launcher.type("Local password", "1111").tap("OK");
            assertEquals("The validation of the password failed. Tries remaining: " + tries, launcher.answerPopup());
        }
        // A fourth wrong try, with 0 tries left, locks the application.
        launcher.type("Local password", "1111").tap("OK");
        assertEquals("The application has been locked. It must be reactivated.", launcher.answerPopup());
    }

    @Test
    public void aWrongPasswordStillCountsAfterARestart() throws Exception {
        Launcher launcher = activated();
        SecretStore.clearSecret();
        launcher.tap("One-time password").waitFor(18).type("Local password", "1111").tap("OK");
        assertEquals("The validation of the password failed. Tries remaining: 2", launcher.answerPopup());

        // The next start reads the account from the store and asks its password.
        launcher = Launcher.start().waitFor(19).type("Local password", "1111").tap("OK");
        assertEquals("The validation of the password failed. Tries remaining: 1", launcher.answerPopup());
    }

    @Test
    public void aPasswordHeldAgainIsKeptForItsWholeTimeout() throws Exception {
        Launcher.start();
        TimeoutSettings timeout = AppContext.getActivationSettings().getGeneral().getGlobalPassword();
        // Kept so the finally block can restore the profile's value.
        int seconds = timeout.getTimeoutSeconds();
        timeout.setTimeoutSeconds(4);
        try {
            SecretStore.storeSecret("2468");
            // With 4 s: the first password, held at 0 s, expires at 4 s; the second, held at 2 s,
            // expires at 6 s; it is read at 5 s.
            Thread.sleep(2000);
            SecretStore.clearSecret();
            SecretStore.storeSecret("9753");
            // The first one's timeout is over, not the second one's.
            Thread.sleep(3000);
            assertEquals("9753", SecretStore.getSecret());
        } finally {
            SecretStore.clearSecret();
            timeout.setTimeoutSeconds(seconds);
        }
    }

    /**
     * The response of application 2 that the engine computes for the stored token on these data fields, with the
     * password 2468, this many seconds ago.
     */
    private static String response(long secondsAgo, String... fields) throws Exception {
        // The first stored account, the one activated in the test.
        TransactionData account = AbstractStorageManager.getInstance().getData().getItems().get(0);
        // Always 8 fields. Missing ones are empty, for example ("1234", "") gives "1234" and seven
        // "".
        String[] all = new String[8];
        for (int i = 0; i < all.length; i++) {
            all[i] = i < fields.length ? fields[i] : "";
        }
        // secondsAgo is subtracted from the time value passed, and application 2 is used with the
        // password 2468.
        return SdkBridge.generateOtpTextMulti(account.getStaticVector(), account.getDynamicVector(), all, "2468",
                AppController.getInstance().getTimeShift() - secondsAgo, 2,
                new String(AbstractKeyManager.getInstance().getUserKey())).getResponse();
    }
}
