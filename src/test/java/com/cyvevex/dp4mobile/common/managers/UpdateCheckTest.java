package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.provider.Settings;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.mobile.android.core.MainActivity;
import com.cyvevex.dp4mobile.common.models.config.activation.UpdateScreen;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServer;

/**
 * The update check at start (job 17), answered by the stand-in server from the version the app
 * sends: the popups and where the start goes after them.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /**
     * The address the app opens for an update. It is compared with the data of the intent the app
     * starts.
     */
    private static final String UPDATE_ADDRESS = "market://details?id=com.mdmobiasbancadigipass";

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Set before the store loads, since the app's keys are bound to this device identity.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "0123456789abcdef");
        // Granted, as on a device where the user allowed it before: the start asks for nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The licence agreement was accepted at an earlier start.
        DPMobileApplication.setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
        AbstractStorageManager.getInstance().load();
        AbstractStorageManager.getInstance().getData().setCompleted(true);
        // Saved, so each start below reads the flag back from the store and shows no agreement.
        AbstractStorageManager.getInstance().save();
        server = new StandInServer(0, "stand-in master key".getBytes(StandardCharsets.US_ASCII), null);
        // The server is created first so its port is known. The profile's request is changed in
        // place.
        pointAt(server.getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void optionalUpdateAsksThenTheStartGoesOn() throws Exception {
        server.offerVersions("1.1.0", "1.0.0");

        MainActivity declined = Robolectric.buildActivity(MainActivity.class).setup().get();
        popup("An update is available. Do you want to install it?").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> declined.getCount() == 21);
        assertEquals(21, declined.getCount());
        assertNull(shadowOf(declined).getNextStartedActivity());

        // A second start in the same test. popup() takes the latest dialog, which is now this
        // activity's.
        MainActivity accepted = Robolectric.buildActivity(MainActivity.class).setup().get();
        popup("An update is available. Do you want to install it?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> accepted.getCount() == 21);
        assertEquals(21, accepted.getCount());
        assertEquals(UPDATE_ADDRESS, shadowOf(accepted).getNextStartedActivity().getDataString());
    }

    @Test
    public void optionalUpdateWithoutAnAddressTellsThenTheStartGoesOn() throws Exception {
        server.offerVersions("1.1.0", "1.0.0");
        // As with a profile whose CheckUpdate has no UpdateRequest.
        UpdateScreen update = AppContext.getInstance().getSettings().getUpdateScreen();
        // Set back to true in finally even when an assertion fails, since this changes the app's
        // shared settings.
        update.setMandatory(false);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            popup("An update of the application is available.");
            waitFor(() -> activity.getCount() == 21);
            assertEquals(21, activity.getCount());
        } finally {
            update.setMandatory(true);
        }
    }

    @Test
    public void mandatoryUpdateOpensTheUpdateAddressAndTheStartStops() throws Exception {
        server.offerVersions("2.0.0", "2.0.0");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        popup("A mandatory update of the application is available. Please install the update to access the application.")
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the tap posted before the started intent and the count are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(UPDATE_ADDRESS, shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(45, activity.getCount());
    }

    /**
     * Points the profile's update check at this port.
     */
    static void pointAt(int port) {
        HttpRequest check = AppContext.getInstance().getSettings().getUpdateScreen().getUpdateDialog();
        check.setUrl(check.getUrl().replaceFirst("127\\.0\\.0\\.1:\\d+", "127.0.0.1:" + port));
    }

    /**
     * Lets the main thread run what the workers post until this holds, for five seconds at most.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Returns without failing on timeout, so callers assert afterwards. The sleep lets workers
        // run, and the idle runs what they posted.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Waits for the popup with this text to show, and returns it.
     */
    private static AlertDialog popup(String text) throws InterruptedException {
        // Waits for this exact text, not just any dialog, so an earlier popup is not taken.
        // String.valueOf turns a null message into "null".
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        // Asserted again so that a timeout fails showing both the expected and the shown text.
        assertEquals(text, String.valueOf(shadowOf(popup).getMessage()));
        return popup;
    }
}
