package com.cyvevex.dp4mobile.common.managers;

import static com.cyvevex.dp4mobile.common.managers.UpdateCheckTest.pointAt;
import static com.cyvevex.dp4mobile.common.managers.UpdateCheckTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.provider.Settings;

import app.platform.security.PinnedTrustManager;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.mobile.android.core.MainActivity;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.models.config.activation.UpdateScreen;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/**
 * The app's exchanges with the server (job 13): the answers to the update check that the start
 * sends, certificate pinning, and answers that can't be used.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerExchangeTest {

    /**
     * The same key bytes the other tests give their servers.
     */
    private static final byte[] MASTER_KEY = "stand-in master key".getBytes(StandardCharsets.US_ASCII);

    private StandInServer server;
    private HttpServer fixed;

    @Before
    public void openStore() throws Exception {
        // The device identity that the app's keys are bound to, and the store, opened as the start
        // opens it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "0123456789abcdef");
        DPMobileApplication.setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
        AbstractStorageManager.getInstance().load();
    }

    @After
    public void stopServers() {
        // Each server is stopped only if the test made one.
        if (server != null) {
            server.stop();
        }
        if (fixed != null) {
            fixed.stop(0);
        }
        // Cleared after every test, whether set or not, so the next test does not start with this
        // one's temporary store named.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }

    @Test
    public void answerToTheStartMovesTheTimeShiftAndKeepsTheIvrParameters() throws Exception {
        server = new StandInServer(0, MASTER_KEY, null);
        server.setClockOffset(3600);
        server.setIvrParameters("w", ",", true);
        pointAt(server.getPort());
        // The licence agreement was accepted at an earlier start.
        AbstractStorageManager.getInstance().getData().setCompleted(true);
        AbstractStorageManager.getInstance().save();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // waitFor gives up silently after five seconds, so the assertion below is what fails if
        // count 21 is never reached.
        waitFor(() -> activity.getCount() == 21);

        assertEquals(21, activity.getCount());
        // The shift must land within 2 seconds of 3600, so anything from 3598 to 3602 passes. This
        // leaves room for the time the exchange takes.
        assertTrue(String.valueOf(AppController.getInstance().getTimeShift()),
                Math.abs(AppController.getInstance().getTimeShift() - 3600) <= 2);
        assertEquals("w0,0true", AbstractStorageManager.getInstance().getData().getIvrSettings());
    }

    /**
     * With postd w1020 and pause ",", tel:0000000000p1;postd=%_OTP_% becomes
     * tel:0000000000%2C1w1020%_OTP_%. The p turns into %2C, the encoded comma, and ";postd=" gives
     * way to the postd. When disabled, ";postd=" and what follows are dropped and the p stays.
     */
    @Test
    public void ivrParametersDialAsTheServerGivesThem() throws Exception {
        // A postd that holds zeros, as DTMF digits do.
        assertEquals("tel:0000000000%2C1w1020%_OTP_%", dialled("w1020", ",", "true"));
        // IVR disabled: the postd part is cut from the address, the request's one place that holds it.
        assertEquals("tel:0000000000p1", dialled("w", ",", "false"));
    }

    /** The profile's call address (its "Call the voice server") once an answer's IVR parameters are applied. */
    private static String dialled(String postd, String pause, String enabled) throws Exception {
        Hashtable<String, Object> answer = new Hashtable<>();
        answer.put("IVRPOSTD", postd);
        answer.put("IVRPAUSE", pause);
        answer.put("IVRENABLED", enabled);
        // The answer is applied before the address is rewritten. All three values go in as
        // strings, "true" and "false" included.
        IvrSettings.applyIvrSettings(answer);
        HttpRequest call = new HttpRequest();
        call.setUrl("tel:0000000000p1;postd=%_OTP_%");
        IvrSettings.addPostdSuffix(call);
        return call.getUrl();
    }

    @Test
    public void pinnedKeyIsServedAndAnotherRefused() throws Exception {
        // The other certificate's store opens with the same password as the server's own.
        KeyStore other = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/server/other-key.p12")) {
            other.load(in, StandInServer.PASSWORD);
        }
        KeyStore own = StandInServer.keyStore();
        X509Certificate ownCertificate = (X509Certificate) own.getCertificate("stand-in");
        // Both certificates are trusted by the system: only the pin tells them apart.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // Loading with null makes an empty store.
        trusted.load(null, null);
        trusted.setCertificateEntry("stand-in", ownCertificate);
        trusted.setCertificateEntry("other", other.getCertificate("other"));
        // The temporary file is removed when the JVM exits.
        File trustStore = File.createTempFile("trusted", ".p12");
        trustStore.deleteOnExit();
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trusted.store(out, StandInServer.PASSWORD);
        }
        // These standard JSSE properties make the temporary store the default trust store for the
        // exchanges below.
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(StandInServer.PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        server = new StandInServer(0, MASTER_KEY, own);
        // Served with the pinned key, the update check gets a full answer.
        Hashtable<String, Object> answer = AbstractNetworkManager.getInstance().sendRequest(updateCheck("https", server.getPort()),
                updateScreen());
        assertEquals("no", answer.get("UPDATE_APPLICATION"));
        // TLS 1.3 names no key exchange.
        new PinnedTrustManager().checkServerTrusted(new X509Certificate[] {ownCertificate}, "GENERIC");

        server.stop();
        // A new server on a new port, now presenting the other certificate.
        server = new StandInServer(0, MASTER_KEY, other);
        try {
            AbstractNetworkManager.getInstance().sendRequest(updateCheck("https", server.getPort()), updateScreen());
            fail("served with a key that is not pinned");
        } catch (ControllerException e) {
            // The pin's message sits at the bottom of the cause chain, however many exceptions
            // wrap it, so the loop walks to the innermost one.
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertEquals("checkServerTrusted: Expected public key not found", cause.getMessage());
        }
    }

    @Test
    public void malformedJsonAnswerIsAnError() throws Exception {
        // A JSON body cut off after its first key.
        fixed = answering("application/json", "{\"resultCodes\":");
        try {
            AbstractNetworkManager.getInstance().sendRequest(updateCheck("http", fixed.getAddress().getPort()), updateScreen());
            fail("a malformed answer was taken");
        } catch (ControllerException e) {
            assertEquals("InternalError", e.getCode());
        }
    }

    @Test
    public void unreadableServerTimeIsTheUpdateCheckError() throws Exception {
        // retCode=0, yet serverTime is not a time.
        fixed = answering("text/plain", "retCode=0;serverTime=soon");
        try {
            AbstractNetworkManager.getInstance().sendRequest(updateCheck("http", fixed.getAddress().getPort()), updateScreen());
            fail("an unreadable server time was taken");
        } catch (ControllerException e) {
            assertEquals("CouldNotInitializeServerTime", e.getCode());
            assertEquals("Invalid server time format", e.getMessage());
        }
    }

    private static UpdateScreen updateScreen() {
        return AppContext.getInstance().getSettings().getUpdateScreen();
    }

    /**
     * The profile's update check, sent with this scheme to this port.
     */
    private static HttpRequest updateCheck(String scheme, int port) {
        HttpRequest check = updateScreen().getUpdateDialog().copy();
        check.setUrl(check.getUrl().replaceFirst("^https?://127\\.0\\.0\\.1:\\d+", scheme + "://127.0.0.1:" + port));
        return check;
    }

    /**
     * A server that answers every request with this body.
     */
    private static HttpServer answering(String contentType, String body) throws Exception {
        // Port 0 lets the system pick a free loopback port, read back through getAddress(). A
        // backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The length given is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            // Closing ends the exchange, so the answer is complete.
            exchange.close();
        });
        server.start();
        return server;
    }
}
