package com.cyvevex.digipass.mobile.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the launcher and uses the first screen that the profile defines.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheActivationChoiceAndItsRowOpensTheActivation() throws Exception {
        Launcher launcher = Launcher.start();

        // No account is stored: the choice of the activation (screen 21), one row per item of the profile's list.
        assertEquals(21, launcher.activity.getCount());
        // The first text is the screen's title.
        assertEquals("Activation", launcher.texts().get(0));
        assertTrue(launcher.texts().contains("About activation"));

        // The tap goes through AppUiController to the activation flow on a worker thread.
        launcher.tap("Manual activation").waitFor(9);

        // The manual activation (screen 9): its title, its entries and its buttons.
        List<String> texts = launcher.texts();
        assertEquals("Manual activation", texts.get(0));
        assertTrue(texts.toString(), texts.contains("Serial number"));
        assertTrue(texts.toString(), texts.contains("Activation code"));
        assertTrue(texts.toString(), texts.contains("OK"));

        // What is typed there is what the flow reads back.
        launcher.type("Serial number", "1234567890");
        // The value typed into screen 9's entry, as the activity hands it to the flow.
        assertEquals("1234567890", launcher.activity.getLabel(9));
    }

    @Test
    public void aNewInstallShowsTheLicenceAgreementUntilItIsAccepted() throws Exception {
        // The profile's file with Accept and Decline; Decline ends the application.
        Launcher launcher = Launcher.start(new Intent());
        assertTrue(Launcher.popup(), Launcher.popup().startsWith("End-user licence agreement\n\nThis application"));
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Accept", eula.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The negative button is Decline.
        eula.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        launcher.waitUntil(launcher.activity::isFinishing, "the end of the application");

        // Not accepted, another application's request is refused with error 18.
        Launcher.start(activationRequest());
        assertEquals("An internal error occurred with code: 18.", Launcher.popup());

        // The next start asks again; accepted, the first screen shows, and the start after doesn't ask.
        launcher = Launcher.start(new Intent());
        assertTrue(Launcher.popup(), Launcher.popup().startsWith("End-user licence agreement"));
        launcher.answerPopup();
        launcher.waitFor(21);
        // Again started with an intent, so any licence popup would stay up; none shows.
        Launcher.start(new Intent()).waitFor(21);
        assertNull(Launcher.popup());

        // Accepted, the request goes on: the activation that it fills in (screen 28), which keeps its id when the
        // update check, answered after it shows, ends.
        HttpRequest check = AppContext.getInstance().getSettings().getUpdateScreen().getUpdateDialog();
        // Kept so the finally block can restore it for later tests.
        String address = check.getUrl();
        // Port 0 takes a free port, with a backlog of 1, on loopback only.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            check.setUrl(address.replaceFirst("127\\.0\\.0\\.1:\\d+", "127.0.0.1:" + server.getLocalPort()));
            launcher = Launcher.start(activationRequest()).waitFor(28);
            // No answer: the connection closes, and so does the server.
            server.accept().close();
            server.close();
            launcher.waitUntil(Launcher::updateCheckEnded, "the end of the update check").waitFor(28);
        } finally {
            check.setUrl(address);
        }
    }

    /** Another application's request to activate the account that the stand-in server issued. */
    private static Intent activationRequest() {
        // The serial number and activation code come from the same server that ActivationTest
        // uses.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("mdmobiasbancadigipass://standard?serialnumber=VDS1234567"
                + "&activationcode=" + ActivationTest.SERVER.activate("VDS1234567").activationCode));
    }
}
