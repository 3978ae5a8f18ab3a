package com.cyvevex.digipass.mobile.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.sdk.SdkBridge;

import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.IvrSettings;
import com.cyvevex.dp4mobile.common.models.activation.MultiDeviceActivation;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionData;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.MultiDeviceServer;
import server.StandInServer;

/**
 * Job 4: the multi-device activation from the launcher, on the multi-device profile (xml/qaa.xml, read when the
 * device's language tag is "qaa"), with the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiDeviceTest {

    private static final byte[] MASTER_KEY = "stand-in master key".getBytes(StandardCharsets.US_ASCII);
    static final MultiDeviceServer TOKENS = new MultiDeviceServer(MASTER_KEY);
    static final String SERIAL = "VDS7000001";

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // The profile read is cleared before the locale is set, so the next start reads the "qaa"
        // profile.
        forgetTheProfileRead();
        Locale.setDefault(new Locale("qaa"));
        // Port 0 lets the system pick a free port; start() re-points the profile's requests at it.
        server = new StandInServer(0, MASTER_KEY, null);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // The read is cleared again so that the next test class does not inherit the multi-device
        // profile.
        forgetTheProfileRead();
    }

    @Test
    public void theScannedLicenceAndTheInstanceActivatedWithTheServerStoreTheAccount() throws Exception {
        Launcher launcher = activate(start());

        // The account holds the extra key that the instance activation gave: it reads the stand-in's messages.
        TransactionData account = AbstractStorageManager.getInstance().getData().getItems().get(0);
        byte[] content = "secure channel".getBytes(StandardCharsets.US_ASCII);
        assertEquals(toHex(content), SdkBridge.createSession(account.getStaticVector(), account.getDynamicVector(),
                SdkBridge.getDeviceInfo(TOKENS.message(SERIAL, 2, content)).getActivationInfo(),
                AbstractKeyManager.getInstance().getKeyForAccount(account)).getDataField());

        // The time step is read before and after the tap, because it can change in between; either
        // password passes.
        List<String> expected = Arrays.asList(TOKENS.otp(SERIAL, System.currentTimeMillis() / 1000), null);
        launcher.tap("One-time password").waitFor(24);
        expected.set(1, TOKENS.otp(SERIAL, System.currentTimeMillis() / 1000));
        assertTrue(launcher.texts() + " " + expected,
                launcher.texts().contains(expected.get(0)) || launcher.texts().contains(expected.get(1)));
    }

    @Test
    public void licencesForAnotherDeviceOrAlteredAreRefusedWithTheProfilesTexts() throws Exception {
        Launcher launcher = start().tap("Multi-device activation").waitFor(34);
        String licence = TOKENS.licenceMessage(SERIAL);
        // Character 40 is always changed: '0' becomes '1' and anything else becomes '0'.
        launcher.scan(licence.substring(0, 40) + (licence.charAt(40) == '0' ? '1' : '0') + licence.substring(41));
        assertEquals("Image is not a correct activation image.", launcher.answerPopup());
        // Issued for the devices of another static vector: its key check fails with this one's.
        launcher.scan(new MultiDeviceServer("another master key".getBytes(StandardCharsets.US_ASCII)).licenceMessage(SERIAL));
        assertEquals("This activation message cannot be used with this device.", launcher.answerPopup());
        // After both refusals, no static vector has been stored.
        assertNull(AbstractStorageManager.getInstance().getData().getItems().get(0).getStaticVector());
    }

    @Test
    public void theOnlineLicenceStopsAtTheHiddenCurveNameAndSendsNothing() throws Exception {
        AtomicInteger sent = new AtomicInteger();
        server.handle("/licence", request -> {
            sent.incrementAndGet();
            return new StandInServer.Answer("text/plain", "retCode=1");
        });
        Launcher launcher = start().tap("Online licence").waitFor(32).type("Identifier", "REG001")
                .type("Authorization code", "123456").tap("OK");
        assertEquals("An internal error occurred with code: -4501.", launcher.answerPopup());
        // The error is raised before any request reaches /licence.
        assertEquals(0, sent.get());
    }

    /** Activates SERIAL from the choice of the activation, with the password 2468: the main screen shows. */
    static Launcher activate(Launcher launcher) {
        return launcher.tap("Multi-device activation").waitFor(34).scan(TOKENS.licenceMessage(SERIAL)).waitFor(37)
                .type("Create local password", "2468").type("Confirmation password", "2468").tap("OK").waitFor(20);
    }

    /** Starts the launcher on the choice of the activation, the profile's requests pointed at the stand-in. */
    private Launcher start() {
        return start(server.getPort());
    }

    /** Starts the launcher on the choice of the activation, the profile's requests pointed at this port. */
    static Launcher start(int port) {
        Launcher launcher = Launcher.start().waitFor(21);
        for (Object item : AppContext.getInstance().getActivationFlow().getActivations()) {
            // Every activation of this profile must be multi-device, or the cast throws.
            MultiDeviceActivation activation = (MultiDeviceActivation) item;
            for (HttpRequest request : new HttpRequest[] {activation.getLicenseActivation().getDeviceOptions().getTitleText(),
                    activation.getInstanceActivation().getOnlineInstanceActivation().getRequest(),
                    activation.getPostActivation().getOnlinePostActivation().getRequest()}) {
                if (request.getUrl() != null) {
                    request.setUrl(request.getUrl().replace("127.0.0.1:8480", "127.0.0.1:" + port));
                }
            }
        }
        return launcher;
    }

    /**
     * Both fields are static caches. Clearing them makes the next start read the profile again and
     * look up the dialling again.
     */
    static void forgetTheProfileRead() throws Exception {
        Field settings = AppContext.class.getDeclaredField("activationSettings");
        settings.setAccessible(true);
        settings.set(null, null);
        // Whether the profile's addresses dial (;postd=), as first looked up
        Field postd = IvrSettings.class.getDeclaredField("postdChecked");
        postd.setAccessible(true);
        postd.set(null, false);
    }

    private static String toHex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            // Two upper-case digits per byte, for example 0x0A gives "0A".
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
