package com.cyvevex.digipass.mobile.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;

import app.platform.security.AppUiController;
import app.platform.security.AssetProfileProvider;
import app.platform.security.BiometricAuthManager;
import app.platform.security.DeviceIdProvider;
import app.platform.security.DeviceInfo;
import app.platform.security.FallbackDialog;
import app.platform.security.FileStorage;
import app.platform.security.GeolocationChecker;
import app.platform.security.HttpTransport;
import app.platform.security.NotificationRegistrar;
import app.platform.security.SecretKeyProvider;
import app.platform.security.SecureStorage;

import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDKException;
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStore;
import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.AbstractNotificationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractPinFallbackManager;
import com.cyvevex.dp4mobile.common.managers.AbstractScoringManager;
import com.cyvevex.dp4mobile.common.managers.AbstractSecretKeyManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageMigrationManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.managers.DeviceCheckManager;
import com.cyvevex.dp4mobile.common.managers.DialogManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the application from its manifest and uses what its start installs.
 */
@RunWith(RobolectricTestRunner.class)
public class DPMobileApplicationTest {

    private Application application;

    @Before
    public void openActivity() {
        application = RuntimeEnvironment.getApplication();
        // The device identity that the keys are bound to.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DPMobileApplication.setCurrentActivity(activity);
    }

    @Test
    public void startInstallsEveryManager() {
        assertTrue(application instanceof DPMobileApplication);
        assertTrue(AbstractKeyManager.getInstance() instanceof DeviceIdProvider);
        assertTrue(AbstractStorageManager.getInstance() instanceof SecureStorage);
        assertTrue(AbstractStorageMigrationManager.getInstance() instanceof FileStorage);
        assertTrue(AbstractNetworkManager.getInstance() instanceof HttpTransport);
        assertTrue(AppController.getInstance() instanceof AppUiController);
        assertTrue(AbstractSecretKeyManager.getInstance() instanceof SecretKeyProvider);
        assertTrue(DeviceCheckManager.getInstance() instanceof GeolocationChecker);
        assertTrue(AbstractScoringManager.getInstance() instanceof DeviceInfo);
        assertTrue(AppContext.getInstance() instanceof AssetProfileProvider);
        assertTrue(DialogManager.getInstance() instanceof BiometricAuthManager);
        assertTrue(AbstractPinFallbackManager.getInstance() instanceof FallbackDialog);
        assertTrue(AbstractNotificationManager.getInstance() instanceof NotificationRegistrar);
        // conf/static.properties was loaded.
        assertEquals("1.0.0", AppController.getInstance().getVersion());
    }

    @Test
    public void aPropertyContinuedOnTheNextLineOfAFileWithCrlfEndsIsReadWhole() throws Exception {
        StaticProperties properties = new StaticProperties();
        // The backslash before CRLF continues the value onto the next line, so "1." and "0.0" join
        // to "1.0.0". The CR must not end up inside the value, and the next key must still be
        // read.
        properties.load(new ByteArrayInputStream("version=1.\\\r\n0.0\r\nname=app\r\n".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("1.0.0", properties.get("version"));
        assertEquals("app", properties.get("name"));
    }

    @Test
    public void storedValueIsReadBackAfterTheStoreIsOpenedAnew() throws Exception {
        AbstractStorageManager.getInstance().load();
        AbstractStorageManager.getInstance().getData().setLanguage("fr-BE");
        AbstractStorageManager.getInstance().save();

        // A new storage manager, as after a restart, reopens the store from the app's files.
        SecureStorage.install(application);
        AbstractStorageManager storage = AbstractStorageManager.getInstance();
        // Before load, the new manager's language is null, so the check below can only pass by
        // reading the store.
        assertNull(storage.getData().getLanguage());
        storage.load();

        assertEquals("fr-BE", storage.getData().getLanguage());
    }

    @Test
    public void storeRefusesAWrongPassword() throws Exception {
        // open and save take the same password and number, so the later open differs only in its
        // password.
        SecureStore store = SecureStore.open("probe", "right password", 320, application);
        store.putString("key", "value");
        store.save("right password", 320, application);

        try {
            SecureStore.open("probe", "wrong password", 320, application);
            fail("opened with a wrong password");
        } catch (SecureStorageSDKException e) {
            // A wrong password is reported as -4305 rather than opening an empty store.
            assertEquals(-4305, e.getErrorCode());
        }
        // The failed open leaves the saved data intact.
        assertEquals("value", SecureStore.open("probe", "right password", 320, application).getString("key"));
    }
}
