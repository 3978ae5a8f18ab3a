package com.cyvevex.digipass.mobile.android.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.cyvevex.digipass.sdk.utils.securestorage.SecureStore;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.managers.SecretStore;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionData;
import com.cyvevex.dp4mobile.common.utils.kdf.Pbkdf2;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 15: an account that an older version kept in its "dms" file is migrated at the first start.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    @Test
    public void legacyDataIsMigratedAtTheFirstStartAndItsPasswordGivesTheOtp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The older version's account: a token activated with its password, kept in "dms" under the device's key.
        ActivationTest.activate(Launcher.start(), "VDS1234567", ActivationTest.SERVER.activate("VDS1234567").activationCode,
                "2468").waitFor(23);
        TransactionData token = AbstractStorageManager.getInstance().getData().getItems().get(0);
        // The legacy state carries this token's static and dynamic vectors in hex, so the migrated
        // account gives the same one-time passwords as the account just activated.
        writeDms(app, "lg¨fr-BE§instance¨name¯VDS1234567¦sv¯" + CryptoUtil.bytesToHex(token.getStaticVector())
                + "¦dv¯" + CryptoUtil.bytesToHex(token.getDynamicVector()) + "¦uId¯alice");
        // With "dfms4142" deleted, the account is left only in "dms" for the next start to find.
        SecureStore.delete("dfms4142", app);
        // The current activation and the held secret are cleared, as in a new process, so the next
        // start cannot reuse what the activation above left in memory.
        AppController.getInstance().setCurrentActivation(null);
        SecretStore.clearSecret();

        Launcher launcher = Launcher.start().waitFor(19);
        // The migration consumes the file: once the start has reached its screen, "dms" is gone.
        assertFalse(Arrays.asList(app.fileList()).contains("dms"));
        // The expected password is taken before typing and again after, because the time step can
        // roll over in between; either value passes.
        String before = ActivationTest.otp("2468");
        launcher.type("Local password", "2468").tap("OK").waitFor(24);
        assertTrue(launcher.texts().toString(), launcher.texts().contains(before)
                || launcher.texts().contains(ActivationTest.otp("2468")));
    }

    /**
     * Ten rounds of two derivations running at once on two threads must each equal the result
     * derived on one thread alone.
     */
    @Test
    public void keysDerivedAtOnceOnTwoThreadsAreTheKeysDerivedAlone() throws Exception {
        byte[] salt = "salt".getBytes(StandardCharsets.US_ASCII);
        byte[] first = Pbkdf2.derive("first".getBytes(StandardCharsets.US_ASCII), salt, 1000, 32);
        byte[] second = Pbkdf2.derive("second".getBytes(StandardCharsets.US_ASCII), salt, 1000, 32);
        for (int i = 0; i < 10; i++) {
            FutureTask<byte[]> other = new FutureTask<>(
                    () -> Pbkdf2.derive("second".getBytes(StandardCharsets.US_ASCII), salt, 1000, 32));
            new Thread(other).start();
            assertArrayEquals(first, Pbkdf2.derive("first".getBytes(StandardCharsets.US_ASCII), salt, 1000, 32));
            assertArrayEquals(second, other.get());
        }
    }

    /** The older version's file: its progress, then its state encrypted under the key derived from the device. */
    private static void writeDms(Application app, String state) throws Exception {
        // getSecretKey is private, so it is reached by reflection; its string is the salt of the
        // legacy key.
        Method secret = AbstractStorageManager.class.getDeclaredMethod("getSecretKey");
        secret.setAccessible(true);
        // The legacy key is derived with 320 iterations and 32 bytes of output. The migration only
        // succeeds if these match the parameters the app reads "dms" with.
        byte[] key = Pbkdf2.derive(AbstractKeyManager.getInstance().getKeyForType(2).getBytes(),
                ((String) secret.invoke(AbstractStorageManager.getInstance())).getBytes(), 320, 32);
        byte[] encrypted = CryptoUtil.encrypt((byte) 3, (byte) 3, key, null, state.getBytes(StandardCharsets.UTF_8))
                .getOutput();
        try (OutputStream out = app.openFileOutput("dms", Context.MODE_PRIVATE)) {
            // The file is ASCII: the prefix "0005", then the ciphertext in hex.
            out.write(("0005" + CryptoUtil.bytesToHex(encrypted)).getBytes(StandardCharsets.US_ASCII));
        }
    }
}
