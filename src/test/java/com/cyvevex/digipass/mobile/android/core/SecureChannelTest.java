package com.cyvevex.digipass.mobile.android.core;

import static com.cyvevex.digipass.mobile.android.core.MultiDeviceTest.SERIAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.cyvevex.digipass.sdk.utils.notification.client.NotificationIntentService;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.SecretStore;
import com.cyvevex.dp4mobile.common.models.action.SecureTransaction;
import com.cyvevex.dp4mobile.common.models.config.form.Form;
import com.google.firebase.messaging.FirebaseMessaging;


import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.SecureChannelServer;
import server.StandInServer;

/**
 * Jobs 10 (secure-channel messages), 11 (push notifications) and 12 (auto-launch) on the multi-device profile, with the
 * multi-device account activated from the launcher and the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureChannelTest {

    private StandInServer stand;
    private SecureChannelServer channel;

    @Before
    public void startServer() throws Exception {
        MultiDeviceTest.forgetTheProfileRead();
        Locale.setDefault(new Locale("qaa"));
        stand = new StandInServer(0, "stand-in master key".getBytes(StandardCharsets.US_ASCII), null);
        channel = new SecureChannelServer(stand, MultiDeviceTest.TOKENS);
    }

    @After
    public void stopServer() throws Exception {
        stand.stop();
        MultiDeviceTest.forgetTheProfileRead();
    }

    @Test
    public void aScannedMessageShowsItsDataAndItsResponseIsCheckedByTheStandIn() throws Exception {
        Launcher launcher = activated().tap("Secure channel").waitFor(38);
        launcher.scan(channel.message(SERIAL, 7, "Payment", "Pay 25.00 to ACME")).tap("OK").waitFor(39);
        assertTrue(launcher.texts().toString(), launcher.texts().contains("Pay 25.00 to ACME"));
        // String.valueOf turns a missing popup into "null", so the wait goes on instead of
        // throwing.
        launcher.tap("Yes").waitUntil(() -> String.valueOf(Launcher.popup()).startsWith("The transaction"), "answer");
        assertTrue(Launcher.popup(),
                launcher.answerPopup().startsWith("The transaction Payment is confirmed.\nServer response:"));
        launcher.waitFor(20);

        // A message altered after it was signed (its check made again) shows the profile's text.
        String message = channel.message(SERIAL, 7, "Payment", "Pay 99.00 to ACME");
        // Character 60 is flipped, and the last 8 hex characters (the 4-byte check) are dropped.
        String body = message.substring(0, 60) + (message.charAt(60) == '0' ? '1' : '0')
                + message.substring(61, message.length() - 8);
        // The check is made again from the first 4 bytes of SHA-256 of the body, so the message
        // passes the check and is refused as altered.
        launcher.tap("Secure channel").waitFor(38).scan(body + HexFormat.of().withUpperCase()
                .formatHex(MessageDigest.getInstance("SHA-256").digest(HexFormat.of().parseHex(body)), 0, 4)).tap("OK");
        assertEquals("The message you are scanning has been altered.", launcher.answerPopup());
    }

    @Test
    public void theTokenReachesTheStandInOnceAndAPushedTransactionOpensFromItsNotification() throws Exception {
        // Registered once the activation has finished, and not again at the next starts.
        activated().waitUntil(() -> channel.registrations(SERIAL) == 1, "registration");
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), channel.pushToken(SERIAL));
        Launcher.start().waitFor(24);
        // The wait gives a second registration time to happen, if it would.
        Thread.sleep(1000);
        assertEquals(1, channel.registrations(SERIAL));

        channel.push(RuntimeEnvironment.getApplication(), SERIAL, "scpush", "Payment", "Pay 25.00 to ACME");
        // The push starts the notification service; Robolectric does not run it, so it is created
        // and started here.
        Robolectric.buildService(NotificationIntentService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        Notification notification = shadowOf(RuntimeEnvironment.getApplication().getSystemService(
                NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Payment", shadowOf(notification).getContentTitle());
        // Opened in this app alone, not in another that declares the same type.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(),
                shadowOf(notification.contentIntent).getSavedIntent().getPackage());

        Launcher opened = Launcher.start(shadowOf(notification.contentIntent).getSavedIntent()).waitFor(46);
        assertTrue(opened.texts().toString(), opened.texts().containsAll(Arrays.asList(
                "Do you want to validate action to ‘Payment’ as " + SERIAL + "?", "Pay 25.00 to ACME")));
        opened.tap("Accept").waitUntil(() -> String.valueOf(Launcher.popup()).startsWith("The transaction"), "answer");
        assertTrue(Launcher.popup(),
                opened.answerPopup().startsWith("The transaction Payment is confirmed.\nServer response:"));
        opened.waitFor(20);
    }

    @Test
    public void anotherAppGetsTheOneTimePasswordItsErrorOrItsCancelBack() throws Exception {
        activated();
        // Opened at a new start, the password not held: the confirmation asks it.
        SecretStore.clearSecret();
        String message = channel.message(SERIAL, 7, "Login", "Sign in to ACME");
        Launcher launcher = Launcher.start(request(message)).waitFor(39);
        assertTrue(launcher.texts().toString(), launcher.texts().contains("Sign in to ACME"));
        launcher.type("Local password", "2468").tap("Yes");
        String success = answer(launcher);
        // The success address has the one-time password in place of %_OTP_%.
        assertTrue(success, success.startsWith("callerapp://done?otp="));
        // The caller's server checks the one-time password.
        assertEquals("0", validate(message, success.substring("callerapp://done?otp=".length())));

        // A message for another serial is answered on the error address.
        launcher = Launcher.start(request(channel.message("VDS7000002", 7, "Login", "Sign in to ACME")));
        assertEquals("callerapp://failed?ErrorCode=6", answer(launcher));

        launcher = Launcher.start(request(channel.message(SERIAL, 7, "Login", "Sign in to ACME"))).waitFor(39);
        assertEquals("callerapp://cancelled", answer(launcher.tap("No")));

        // Opened from the launcher afterwards, the app starts as usual: the account's one-time password.
        Launcher.start().waitFor(24);
    }

    /** The multi-device account activated from the launcher, the profile's requests pointed at the stand-in. */
    private Launcher activated() {
        Launcher launcher = MultiDeviceTest.start(stand.getPort());
        TransactionsTest.pointAt(stand.getPort(), AppContext.getInstance().getFormConfiguration().getRegistrationRequest());
        for (Object form : AppContext.getActivationSettings().getApplicationList().getApplications()) {
            if (form instanceof SecureTransaction) {
                TransactionsTest.pointAt(stand.getPort(), ((SecureTransaction) form).getDetailAction());
            }
        }
        // Every form of this profile must be a secure transaction, or the cast throws.
        for (Form form : AppContext.getInstance().getFormConfiguration().getItems()) {
            SecureTransaction transaction = (SecureTransaction) form;
            TransactionsTest.pointAt(stand.getPort(), transaction.getAcceptAction(), transaction.getDetailAction(),
                    transaction.getDenyAction());
        }
        return MultiDeviceTest.activate(launcher);
    }

    /** The address that the launcher opened to answer the other application. */
    private static String answer(Launcher launcher) {
        launcher.waitUntil(() -> shadowOf(launcher.activity).peekNextStartedActivity() != null, "answer");
        return shadowOf(launcher.activity).getNextStartedActivity().getDataString();
    }

    /** Another application's request for the response to this message, with its success, error and cancel URLs. */
    private static Intent request(String message) {
        // The three answer addresses are URL-encoded; the message is appended as it is.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("mdmobiasbancadigipass://app2app_secure_channel?x-success="
                + URLEncoder.encode("callerapp://done?otp=%_OTP_%", StandardCharsets.UTF_8) + "&x-error="
                + URLEncoder.encode("callerapp://failed", StandardCharsets.UTF_8) + "&x-cancel="
                + URLEncoder.encode("callerapp://cancelled", StandardCharsets.UTF_8) + "&secure_message=" + message));
    }

    /** Sends the message and the one-time password to the stand-in's validation, as the caller's server; its retCode. */
    private String validate(String message, String otp) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + stand.getPort()
                + "/securechannel/validation").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("message=" + message + "&otp=" + otp).getBytes(StandardCharsets.US_ASCII));
        }
        String answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // (?s) lets the match span lines. When there is no retCode, the whole answer is returned
        // unchanged.
        return answer.replaceFirst("(?s).*retCode=\"([0-9]+)\".*", "$1");
    }
}
