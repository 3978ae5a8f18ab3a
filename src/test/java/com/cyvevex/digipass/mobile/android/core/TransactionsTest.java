package com.cyvevex.digipass.mobile.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.models.action.TransactionDataSigning;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;
import server.TransactionServer;

/**
 * Job 10 from the main screen, with the stand-in server: the transactions pending for the token, signed or rejected.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {

    /**
     * Set by the test and stopped after it.
     */
    private StandInServer stand;

    @After
    public void stopServer() {
        stand.stop();
    }

    @Test
    public void pendingTransactionsShowTheirDataAndTheStandInAnswersTheSignatureAndTheRejection() throws Exception {
        // The port is 0 here, so the profile's requests are pointed at getPort() below.
        stand = new StandInServer(0, "stand-in master key".getBytes(StandardCharsets.US_ASCII), null);
        TransactionServer server = new TransactionServer(stand);
        // The token's static vector and key come from the same SERVER and serial as the activation
        // code entered below. A different serial on either side would not match.
        server.issue("VDS1234567", ActivationTest.SERVER.activate("VDS1234567").staticVector,
                ActivationTest.SERVER.tokenKey("VDS1234567"));
        // T1 is signed and T2 rejected below, so both must be listed at first.
        server.addTransaction("VDS1234567", "T1", "Payment", "Pay 10.00", "1000", "0042AB");
        server.addTransaction("VDS1234567", "T2", "Transfer", "Send 5.00", "0500", "00FF");
        // Every transaction-signing application of the profile is pointed at the server through
        // three requests: pending, action and rejection.
        for (Object application : AppContext.getActivationSettings().getApplicationList().getApplications()) {
            if (application instanceof TransactionDataSigning) {
                TransactionDataSigning signing = (TransactionDataSigning) application;
                pointAt(stand.getPort(), signing.getPendingAction(), signing.getOptions().getAction(),
                        signing.getRejectionAction());
            }
        }

        Launcher launcher = ActivationTest.activate(Launcher.start(), "VDS1234567",
                ActivationTest.SERVER.activate("VDS1234567").activationCode, "2468").waitFor(23).tap("OK").waitFor(20);
        launcher.tap("Pending transactions").waitFor(42);
        assertTrue(launcher.texts().toString(),
                launcher.texts().containsAll(Arrays.asList("T1", "Payment", "T2", "Transfer")));
        launcher.tap("Payment").waitFor(43);
        assertTrue(launcher.texts().toString(),
                launcher.texts().containsAll(Arrays.asList("Pay 10.00", "1000", "0042AB")));
        for (View view : Launcher.find(launcher.screen(), TextView.class, new ArrayList<>())) {
            if ("Pay 10.00".equals(((TextView) view).getText().toString())) {
                // The mask keeps only the horizontal bits: CENTER, 0x11, masks to
                // CENTER_HORIZONTAL, 0x01. If no view shows "Pay 10.00", the loop asserts nothing.
                assertEquals(Gravity.CENTER_HORIZONTAL, ((TextView) view).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
            }
        }

        // The stand-in checks the signature of the data fields and answers with its receipt.
        launcher.tap("Accept").waitUntil(() -> String.valueOf(Launcher.popup()).startsWith("The transaction"), "answer");
        assertTrue(Launcher.popup(), launcher.answerPopup().startsWith("The transaction T1 is signed.\nServer response:"));

        // Once the answer is closed, the main screen; the one transaction left shows at once.
        launcher.waitFor(20).tap("Pending transactions").waitFor(43);
        assertTrue(launcher.texts().toString(), launcher.texts().contains("Send 5.00"));
        // String.valueOf turns a missing popup into "null", which never matches, so the wait goes
        // on until the answer shows.
        launcher.tap("Deny").waitUntil(() -> String.valueOf(Launcher.popup()).startsWith("The transaction"), "answer");
        assertEquals("The transaction T2 is rejected.", launcher.answerPopup());
    }

    /** Points the profile's requests at the stand-in's port. */
    static void pointAt(int port, HttpRequest... requests) {
        for (HttpRequest request : requests) {
            request.setUrl(request.getUrl().replaceFirst("127\\.0\\.0\\.1:\\d+", "127.0.0.1:" + port));
        }
    }
}
