package com.cyvevex.digipass.mobile.android.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvevex.dp4mobile.common.managers.AppController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app in its host, Robolectric: the Application, then the launcher Activity. Prints the texts and
 * buttons of the screen it shows and writes a picture of it to target/start-screen.png. Not a test (its name
 * escapes surefire's default patterns): README's "Start" section runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The device identity that the app's keys are bound to, which the host does not set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "0123456789abcdef");
        // The profile named after the device's language tag when the app ships one (-Dstart.language=qaa).
        Locale.setDefault(Locale.forLanguageTag(System.getProperty("start.language", Locale.getDefault().toLanguageTag())));
        // setup() takes the activity through create, start and resume, so whatever it shows at
        // start is already up when the dialog is looked for below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new install shows the licence agreement first: its title line and buttons are printed, and Accept tapped.
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        // The agreement is tapped only at count 0 with its dialog still showing. Otherwise the
        // latest dialog is left alone, and after the wait it is printed as a popup.
        if (activity.getCount() == 0 && eula != null && eula.isShowing()) {
            // Only the message's first line is printed. A message without a line break prints
            // whole.
            System.out.println("Popup: " + shadowOf(eula).getMessage().toString().split("\n")[0] + " ... ["
                    + eula.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                    + eula.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]: Accept tapped");
            eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs what the tap posted to the main thread before the wait below starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Lets the update check at start, on a worker thread, end.
        for (int i = 0; i < 500 && AppController.getInstance().busy; i++) {
            // This runs at most 500 rounds of 10 ms, about five seconds. If busy is still set
            // then, the screen is printed anyway.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Lets the rows' fade-in end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The decor view holds the whole window, so the print and the picture cover everything in
        // it.
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen " + activity.getCount() + ":");
        print(screen);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        if (popup != null && popup.isShowing()) {
            System.out.println("Popup: " + shadowOf(popup).getMessage());
        }

        // The qualifiers give a 360 by 640 dp screen at xhdpi, two pixels to the dp, so the
        // picture is 720 by 1280 pixels. createBitmap refuses a zero width or height.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File(System.getProperty("start.png", "target/start-screen.png"));
        // Creates the folders of the path when they are missing, such as target/.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    /**
     * Prints each text shown, what can be tapped (buttons, menu rows) in brackets, and entries with their hint.
     */
    private static void print(View view) {
        // isShown is false when the view or any parent is not visible, so hidden subtrees print
        // nothing.
        if (!view.isShown()) {
            return;
        }
        // EditText is tested before TextView because it is one. In the other order, entries would
        // print as plain texts.
        if (view instanceof EditText) {
            EditText entry = (EditText) view;
            System.out.println("  [entry: " + entry.getText() + "] (" + entry.getHint() + ")");
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(view.isClickable() ? "  [" + text.getText() + "]" : "  " + text.getText());
        } else if (view.isClickable()) {
            System.out.println("  [" + texts(view).trim() + "]");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    /**
     * Each text gets a leading space, which the caller trims. A button holding "OK" and "Send"
     * gives " OK Send", printed "[OK Send]". Visibility is not checked here.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return " " + ((TextView) view).getText();
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
