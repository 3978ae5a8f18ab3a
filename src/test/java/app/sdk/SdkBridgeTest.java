package app.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import app.sdk.result.ComputeResult;
import app.sdk.result.EncryptedOutput;
import app.sdk.result.OperationResult;
import app.sdk.result.ServiceResult;
import app.sdk.result.SignedOutput;
import app.sdk.result.SignedResult;
import server.ActivationServer;

/**
 * The token engine through SdkBridge, called as the activation flow and DigipassAuthManager call
 * it, on tokens activated with data from the stand-in activation server.
 */
public class SdkBridgeTest {

    private static final byte[] MASTER_KEY = "stand-in master key".getBytes(StandardCharsets.US_ASCII);
    private static final String SERIAL = "VDS1234567";
    private static final String PASSWORD = "2468";
    private static final String USER_KEY = "0123456789ABCDEF";
    /** A server time in the middle of a 30-second step, so two calls in a row share the step. */
    private static final long SERVER_TIME = 1_700_000_025L;
    private static final int OTP_APP = 1;
    private static final int DATA_APP = 2;

    private byte[] staticVector;
    private byte[] state;

    /** Activates as ActivationProcessHelper.activateWithActivationCode does. */
    private OperationResult activate(String activationCode, String password) {
        // Each call on a server with the same master key and serial is expected to yield the same
        // data. activatesTokenFromServerData compares against a second call.
        ActivationServer.Activation data = new ActivationServer(MASTER_KEY).activate(SERIAL);
        OperationResult result = SdkBridge.signWithTexts(data.staticVector, SERIAL,
                activationCode != null ? activationCode : data.activationCode, null, null, password, USER_KEY, null);
        // After activation, the cryptogram becomes the static vector and the updated payload
        // becomes the state. Every later call uses both.
        staticVector = result.getCryptogram();
        state = result.getUpdatedPayload();
        return result;
    }

    private String otp(String password, long serverTime) {
        SignedOutput result = SdkBridge.generateOtpText(staticVector, state, password,
                SdkBridge.convertTime(serverTime), OTP_APP, USER_KEY);
        assertEquals(0, result.getReturnCode());
        // The next call must run on the payload this call returns, not on the earlier one.
        state = result.getUpdatedPayload();
        return result.getResponse();
    }

    private String respond(String[] fields, long serverTime) {
        SignedOutput result = SdkBridge.generateOtpTextMulti(staticVector, state, fields, PASSWORD,
                SdkBridge.convertTime(serverTime), DATA_APP, USER_KEY);
        assertEquals(0, result.getReturnCode());
        state = result.getUpdatedPayload();
        return result.getResponse();
    }

    // --- the jobs ---

    @Test
    public void activatesTokenFromServerData() {
        ActivationServer.Activation data = new ActivationServer(MASTER_KEY).activate(SERIAL);
        OperationResult result = activate(null, PASSWORD);

        assertEquals(0, result.getReturnCode());
        // bytesToHex writes upper-case hex, so the server's vector is expected in upper case too.
        assertEquals(data.staticVector, bytesToHex(staticVector));
        ServiceResult token = SdkBridge.createServiceSession(staticVector, state);
        assertEquals(0, token.getReturnCode());
        assertEquals(SERIAL, token.getSerialNumber());
        assertEquals(1, token.getStage());
        assertEquals(2, token.getDataFieldSpecs().length);
        assertEquals(2, token.getDataFieldSpecs()[1].getFieldCount());
    }

    @Test
    public void oneTimePasswordChangesWithTimeOnly() {
        activate(null, PASSWORD);
        String first = otp(PASSWORD, SERVER_TIME);

        assertTrue(first.matches("\\d{6}"));
        assertEquals(first, otp(PASSWORD, SERVER_TIME));
        // 3600 s is 120 steps of 30 s, so only the time step differs here.
        assertNotEquals(first, otp(PASSWORD, SERVER_TIME + 3600));
        // DigipassAuthManager.generateOtp computes the same password through SdkBridge.activateText.
        SignedResult viaGenerateOtp = SdkBridge.activateText(staticVector, state, PASSWORD,
                SdkBridge.convertTime(SERVER_TIME), OTP_APP, USER_KEY, null);
        assertEquals(0, viaGenerateOtp.getReturnCode());
        assertEquals(first, viaGenerateOtp.getResponse());
    }

    @Test
    public void challengeResponseChangesWithChallengeAndTime() {
        activate(null, PASSWORD);
        // Only the first of the two data fields is given; the second is null.
        String response = respond(new String[] {"12345678", null}, SERVER_TIME);

        assertTrue(response.matches("\\d{9}"));
        assertEquals(response, respond(new String[] {"12345678", null}, SERVER_TIME));
        assertNotEquals(response, respond(new String[] {"12345679", null}, SERVER_TIME));
        assertNotEquals(response, respond(new String[] {"12345678", null}, SERVER_TIME + 3600));
    }

    @Test
    public void signatureChangesWithDataAndTime() {
        activate(null, PASSWORD);
        String[] data = {"1000", "0042AB"};
        // Each call gets its own copy, so all three calls start from the same input even if a call
        // alters the array it is given.
        SignedOutput signature = SdkBridge.signTextMulti(staticVector, state, data.clone(), PASSWORD,
                SdkBridge.convertTime(SERVER_TIME), DATA_APP, USER_KEY, (byte) 80);

        assertEquals(0, signature.getReturnCode());
        assertEquals(signature.getResponse(), SdkBridge.signTextMulti(staticVector, state, data.clone(), PASSWORD,
                SdkBridge.convertTime(SERVER_TIME), DATA_APP, USER_KEY, (byte) 80).getResponse());
        // Only the last digit of the second field differs from the signed data.
        assertNotEquals(signature.getResponse(), respond(new String[] {"1000", "0042AC"}, SERVER_TIME));
        assertNotEquals(signature.getResponse(), SdkBridge.signTextMulti(staticVector, state, data.clone(),
                PASSWORD, SdkBridge.convertTime(SERVER_TIME + 3600), DATA_APP, USER_KEY, (byte) 80).getResponse());
    }

    @Test
    public void wrongPasswordIsRefusedWithTriesLeft() {
        activate(null, PASSWORD);
        ComputeResult wrong = SdkBridge.computeWithTagText(staticVector, state, "1357", USER_KEY);

        assertEquals(-4029, wrong.getReturnCode());
        // One wrong password leaves 2 tries.
        assertEquals(2, wrong.getRemainingTries());
        // The refused attempt's payload is kept, so the lowered count carries into the next call.
        state = wrong.getUpdatedPayload();
        assertEquals(-4029, SdkBridge.generateOtpText(staticVector, state, "1357",
                SdkBridge.convertTime(SERVER_TIME), OTP_APP, USER_KEY).getReturnCode());
        // The right password is still accepted while tries remain.
        assertEquals(0, SdkBridge.computeWithTagText(staticVector, state, PASSWORD, USER_KEY).getReturnCode());
    }

    // --- rules the jobs rest on ---

    @Test
    public void changedPasswordKeepsTheTokenKey() {
        activate(null, PASSWORD);
        String before = otp(PASSWORD, SERVER_TIME);
        EncryptedOutput change = SdkBridge.changePasswordText(staticVector, state, PASSWORD, "9753", USER_KEY);

        assertEquals(0, change.getReturnCode());
        state = change.getUpdatedPayload();
        // The same password at the same time means the token key survived. Only the password
        // guarding it changed.
        assertEquals(before, otp("9753", SERVER_TIME));
        assertEquals(-4029, SdkBridge.computeWithTagText(staticVector, state, PASSWORD, USER_KEY).getReturnCode());
    }

    @Test
    public void wrongActivationCodeIsRefused() {
        String code = new ActivationServer(MASTER_KEY).activate(SERIAL).activationCode;
        // Character 19 becomes the next digit, and '9' becomes '8' so it stays a digit. For
        // example, '3' becomes '4'. The code must be at least 20 characters.
        String altered = code.substring(0, 19) + (code.charAt(19) == '9' ? '8' : (char) (code.charAt(19) + 1));

        assertEquals(-4023, activate(altered, PASSWORD).getReturnCode());
    }

    @Test
    public void tokenLocksAfterLastWrongPassword() {
        activate(null, PASSWORD);
        // Three wrong passwords report 2, 1 and 0 tries left. A fourth attempt is refused outright
        // with -4030.
        for (int remaining = 2; remaining >= 0; remaining--) {
            ComputeResult wrong = SdkBridge.computeWithTagText(staticVector, state, "1357", USER_KEY);
            assertEquals(remaining, wrong.getRemainingTries());
            state = wrong.getUpdatedPayload();
        }

        assertEquals(-4030, SdkBridge.computeWithTagText(staticVector, state, "1357", USER_KEY).getReturnCode());
    }

    /**
     * Two upper-case hex digits per byte: 10 gives "0A" and -1 gives "FF".
     */
    private static String bytesToHex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
