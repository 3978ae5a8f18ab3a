package com.cyvevex.digipass.mobile.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.platform.security.AssetProfileProvider;
import app.ui.view.WallpaperDrawable;

import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.task.BackgroundTask;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the launcher on a changed copy of the shipped profile, served where the app reads its profile.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * This runs before and after each test, so that each test reads its own profile and no later
     * test keeps a changed one.
     */
    @Before
    @After
    public void forgetTheProfileRead() throws Exception {
        final Field settings = AppContext.class.getDeclaredField("activationSettings");
        settings.setAccessible(true);
        settings.set(null, null);
    }

    @Test
    public void aProfileThatCannotBeReadShowsTheParsersErrorInAPopup() throws Exception {
        // The opening tag is left unclosed, so the parser fails. With a count of 0, no screen has
        // been shown.
        final MainActivity activity = start("<RootDetection policy=\"ignore\" />", "<RootDetection policy=\"ignore\">");

        final String text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(text, text.startsWith("Unable to parse the XML file: expected: /RootDetection"));
        assertEquals(0, activity.getCount());
    }

    @Test
    public void aViewWithABackgroundShowsItsTitleInTheHeaderAndTheImageBehindTheScreen() throws Exception {
        final MainActivity activity = start("<View title=\"Activation\" />", "<View title=\"Activation\" background=\"activate.png\" />");
        // A new install: the licence agreement, accepted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The first screen, once the update check at start (on a worker thread) has ended.
        for (int i = 0; i < 500 && activity.getCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The header's title is the root's first child. The view behind the screen is the first
        // child of its second child.
        final ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Activation", ((TextView) root.getChildAt(0)).getText().toString());
        final View behind = ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        assertTrue(behind.getBackground() instanceof WallpaperDrawable);
    }

    /**
     * Starts the launcher on the shipped profile with one text replaced.
     */
    private static MainActivity start(final String text, final String replacement) throws Exception {
        // As in a new process, no task of an earlier test's app goes on.
        BackgroundTask.cancelAll();
        // The device identity that the app's keys are bound to.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "0123456789abcdef");
        try (InputStream shipped = RuntimeEnvironment.getApplication().getAssets().open("xml/profile.xml")) {
            Profile.install(new String(shipped.readAllBytes(), StandardCharsets.UTF_8).replace(text, replacement));
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The app's profile provider, serving the given text as the profile.
     */
    private static final class Profile extends AssetProfileProvider {
        private final String text;

        private Profile(final String text) {
            this.text = text;
        }

        static void install(final String text) {
            // The provider's instance is replaced, so the app's profile reads return this text.
            instance = new Profile(text);
        }

        @Override
        protected InputStream openProfile(final String fileName) {
            // The file name is ignored: every profile read gets the same text.
            return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
