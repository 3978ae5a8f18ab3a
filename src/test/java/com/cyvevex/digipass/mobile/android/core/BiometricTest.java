package com.cyvevex.digipass.mobile.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.hardware.fingerprint.FingerprintManager;

import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorCallback;
import com.cyvevex.digipass.sdk.utils.biometricsensor.fingerprint.FingerprintAuthenticator;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.managers.DialogManager;
import com.cyvevex.dp4mobile.common.managers.SecretStore;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * Job 9: biometrics accepted at the activation unlock the account at the next start; the setting turns them off.
 */
@RunWith(RobolectricTestRunner.class)
public class BiometricTest {

    @Test
    public void aFingerOrThePasswordUnlocksTheAccountUntilTheSettingTurnsItOff() throws Exception {
        ShadowFingerprintManager sensor = activateWithFinger();

        // A new start with the password no more held: the fingerprint dialog; a wrong finger, then a recognised one.
        Launcher launcher = restart();
        // The dialog is found by its fragment tag.
        Launcher dialog = launcher.dialog("fingerprintFragment");
        sensor.authenticationFails();
        Launcher.idle();
        assertTrue(dialog.texts().toString(), dialog.texts().contains("Authentication Failed."));
        sensor.authenticationSucceeds();
        assertOtp(launcher.waitFor(24));

        // Fallback: the password typed in its dialog; a wrong one leaves the password screen, as Cancel does.
        (launcher = restart()).dialog("fingerprintFragment").tap("Fallback").dialog("fallbackFragment")
                .type("Please authenticate using your DIGIPASS password.", "1357").tap("OK");
        // One wrong fallback password leaves 2 tries.
        assertEquals("The validation of the password failed. Tries remaining: 2", launcher.answerPopup());
        launcher.waitFor(19);
        (launcher = restart()).dialog("fingerprintFragment").tap("Fallback").dialog("fallbackFragment")
                .type("Please authenticate using your DIGIPASS password.", "2468").tap("OK");
        assertOtp(launcher.waitFor(24));
        // Cancel: the sensor's answer to the cancelled authentication, which Robolectric's sensor leaves out.
        dialog = (launcher = restart()).dialog("fingerprintFragment");
        // Read by reflection before Cancel, while the prompt's callback is still pending.
        Field pending = ShadowFingerprintManager.class.getDeclaredField("pendingCallback");
        pending.setAccessible(true);
        FingerprintManager.AuthenticationCallback callback = (FingerprintManager.AuthenticationCallback) pending.get(null);
        dialog.tap("Cancel");
        // Delivered by hand, since Robolectric's sensor does not answer a cancelled
        // authentication.
        callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "Fingerprint operation canceled.");
        assertOtp(launcher.waitFor(19).type("Local password", "2468").tap("OK").waitFor(24));

        // The setting turns biometrics off: the password is asked again.
        launcher.tap("OK").waitFor(20).tap("Manage biometric protection");
        // Answering this popup turns biometrics off.
        assertEquals("Do you want to deactivate biometric protection?", launcher.answerPopup());
        launcher.waitFor(20);
        restart().waitFor(19);
        // Its stored password is gone.
        assertNull(DialogManager.getInstance().loadCredential(AbstractStorageManager.getActiveCryptoInfo().getLabel()));
    }

    @Test
    public void aFingerprintPromptThatCannotStartFailsToThePasswordScreen() throws Exception {
        ShadowFingerprintManager sensor = activateWithFinger();

        // A new start while the sensor still serves the prompt of an earlier one, left unanswered.
        restart().dialog("fingerprintFragment");
        // The earlier prompt is still unanswered, so this prompt cannot start and the start falls
        // back to the password screen.
        Launcher launcher = restart();
        assertEquals("Authentication Failed.", launcher.answerPopup());
        launcher.waitFor(19);
        // The earlier prompt's finger, which frees the sensor.
        sensor.authenticationSucceeds();
    }

    @Test
    public void aRecognisedFingerReachesTheCallerAsASuccessAndTheFallbackAsAFailure() {
        ShadowFingerprintManager sensor = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();
        // The caller's callback: records the name of each call it gets.
        BiometricSensorCallback callback = (BiometricSensorCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BiometricSensorCallback.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
        FingerprintAuthenticator fingerprint = FingerprintAuthenticator.getInstance();
        fingerprint.authenticateWithoutDialog(callback, activity);
        // The first authentication succeeds. The second ends through the fallback and must reach
        // the caller as a failure.
        sensor.authenticationSucceeds();
        fingerprint.authenticateWithoutDialog(callback, activity);
        fingerprint.onFallback();
        // Cancel after the fallback adds no call, as the expected list holds only two.
        fingerprint.cancel();
        assertEquals(Arrays.asList("onAuthenticationSucceeded", "onAuthenticationFailed"), calls);
    }

    /** Activates the account on a device with an enrolled finger, biometrics accepted with it; returns the sensor. */
    private static ShadowFingerprintManager activateWithFinger() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission, detected hardware and one enrolled finger are all needed for the
        // activation to offer biometric protection.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        Launcher launcher = ActivationTest.activate(Launcher.start(), "VDS1234567",
                ActivationTest.SERVER.activate("VDS1234567").activationCode, "2468");
        assertEquals("Do you want to activate biometric protection?", launcher.answerPopup());
        launcher.dialog("fingerprintFragment");
        // Accepting the finger at activation stores the account's password for later unlocks.
        sensor.authenticationSucceeds();
        launcher.waitFor(23).tap("OK").waitFor(20);
        return sensor;
    }

    /** A new start, with no account chosen yet and the held password gone (as after the inactivity time). */
    private static Launcher restart() {
        AppController.getInstance().setCurrentActivation(null);
        SecretStore.clearSecret();
        return Launcher.start();
    }

    private static void assertOtp(Launcher launcher) throws Exception {
        // The code of this time step, or of the previous one when it ended meanwhile.
        assertTrue(launcher.texts().toString(), launcher.texts().contains(ActivationTest.otp("2468"))
                || launcher.texts().contains(ActivationTest.otp("2468", 30)));
    }
}
