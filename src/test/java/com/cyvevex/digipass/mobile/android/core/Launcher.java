package com.cyvevex.digipass.mobile.android.core;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.view.CommandButton;

import com.cyvevex.dp4mobile.common.managers.task.BackgroundTask;
import com.cyvevex.dp4mobile.common.managers.task.UpdateCheckTask;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Drives the launcher as a user does: taps what the screen shows, types in its entries, reads its texts and popups.
 */
final class Launcher {

    /**
     * The started activity. Its getCount() is the id of the screen shown, and 0 before any screen.
     */
    final MainActivity activity;

    /** The dialog window acted in, or null for the screen. */
    private final View window;

    private Launcher(MainActivity activity, View window) {
        this.activity = activity;
        this.window = window;
    }

    /**
     * Starts the launcher on a device with its Android ID (the identity that the app's keys are bound to) and an
     * active network that reaches the internet.
     */
    static Launcher start() {
        // Null is the launcher's own intent, which also makes start wait for the first screen and
        // accept the licence.
        return start(null);
    }

    /** Starts the launcher, as start() does, with the intent that opens it (null for the launcher's own). */
    static Launcher start(Intent intent) {
        // As in a new process, no task of an earlier test's app (a registration's retries) goes on.
        BackgroundTask.cancelAll();
        // The same ID on every start, so an account stored by an earlier start still matches the
        // device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "0123456789abcdef");
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The capability is set on the active network, the one that getActiveNetwork() returns.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        // setup() runs the activity through create, start and resume.
        Launcher launcher = new Launcher(Robolectric.buildActivity(MainActivity.class, intent).setup().get(), null);
        // With an intent, start returns at once: nothing is waited for and no licence is accepted,
        // so the caller reads the popup.
        if (intent != null) {
            return launcher;
        }
        // The update check at start runs on a worker thread named after its task, under a progress popup; unanswered,
        // it lets the start go on.
        BooleanSupplier shown = () -> updateCheckEnded() && (launcher.activity.getCount() != 0 || popup() != null);
        launcher.waitUntil(shown, "the first screen");
        // A new install shows the licence agreement first: accepted, the start goes on.
        if (launcher.activity.getCount() == 0 && "Accept".equals(
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString())) {
            launcher.answerPopup();
            launcher.waitUntil(shown, "the first screen");
        }
        return launcher;
    }

    View screen() {
        // Views are looked up in the dialog's window when one is set, otherwise in the whole
        // activity window.
        return window != null ? window : activity.getWindow().getDecorView();
    }

    /** Waits for the dialog that the app shows with this tag (fingerprint, password) and acts in it. */
    Launcher dialog(String tag) {
        // The fragment can be found before its dialog is created, so both are required.
        waitUntil(() -> activity.getFragmentManager().findFragmentByTag(tag) instanceof DialogFragment
                && ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog() != null, tag);
        return new Launcher(activity, ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog()
                .getWindow().getDecorView());
    }

    /** Taps the row or button that shows this text. */
    Launcher tap(String text) {
        // Views come parent first, so a clickable row is tapped through the texts of its children
        // before any inner view.
        for (View view : find(screen(), View.class, new ArrayList<>())) {
            if (view.isClickable() && texts(view).contains(text)) {
                view.performClick();
                // The click's posted work runs before the next step reads the screen.
                idle();
                return this;
            }
        }
        fail("No \"" + text + "\" to tap in " + texts(screen()));
        return this;
    }

    /** Presses Back. */
    Launcher back() {
        activity.onBackPressed();
        idle();
        return this;
    }

    /**
     * Scans an image code and goes on: taps the screen's scan button, hands this text back to the launcher as the
     * image-code scanner hands back a QR code, then taps the screen's button of the same caption (its Next).
     */
    Launcher scan(String text) {
        // Granted up front so the scan button opens the scanner instead of asking for the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        List<View> buttons = find(screen(), Button.class, new ArrayList<>());
        // The first Button that is not a CommandButton is taken as the scan button.
        for (View scan : buttons) {
            if (!(scan instanceof CommandButton)) {
                scan.performClick();
                // The scanner, after what the start asked (the phone state permission).
                Intent scanner = shadowOf(activity).getNextStartedActivity();
                // Started intents without a component are skipped until the scanner's intent
                // comes.
                while (scanner.getComponent() == null) {
                    scanner = shadowOf(activity).getNextStartedActivity();
                }
                // The result carries the extras that the launcher reads back from the scanner.
                shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK,
                        new Intent().putExtra("output_result", text).putExtra("output_code_type", 2));
                for (View next : buttons) {
                    // The Next button is the CommandButton whose texts equal the scan button's
                    // texts.
                    if (next instanceof CommandButton && texts(next).equals(texts(scan))) {
                        next.performClick();
                    }
                }
                idle();
                return this;
            }
        }
        fail("No scan button in " + texts(screen()));
        return this;
    }

    /** Types in the entry under this caption. */
    Launcher type(String caption, String text) {
        List<View> views = find(screen(), View.class, new ArrayList<>());
        // The last view is never taken as the caption, since an entry has to follow it.
        for (int i = 0; i < views.size() - 1; i++) {
            // The caption must match exactly and not be an entry. The first EditText after it in
            // tree order receives the text.
            if (views.get(i) instanceof TextView && !(views.get(i) instanceof EditText)
                    && caption.equals(((TextView) views.get(i)).getText().toString())) {
                for (int j = i + 1; j < views.size(); j++) {
                    if (views.get(j) instanceof EditText) {
                        ((EditText) views.get(j)).setText(text);
                        return this;
                    }
                }
            }
        }
        fail("No entry \"" + caption + "\" in " + texts(screen()));
        return this;
    }

    /** Waits, running the UI thread, until the screen with this id shows. */
    Launcher waitFor(int screenId) {
        // Screen ids are compared through getCount().
        return waitUntil(() -> activity.getCount() == screenId, "screen " + screenId);
    }

    Launcher waitUntil(BooleanSupplier condition, String what) {
        return waitUntil(condition, what, 10_000);
    }

    Launcher waitUntil(BooleanSupplier condition, String what, long millis) {
        // Up to millis / 10 rounds of 10 ms each, for example 1000 rounds ≈ 10 s for the default,
        // each round also running the UI thread.
        for (long i = 0; i < millis / 10 && !condition.getAsBoolean(); i++) {
            pause();
        }
        // A flow sets the screen's id just before it posts the drawing.
        for (int i = 0; i < 5; i++) {
            // The extra 5 × 10 ms run even when the condition already holds.
            pause();
        }
        // Checked again after the extra rounds, since the state can change during them.
        if (!condition.getAsBoolean()) {
            fail("No " + what + ": screen " + activity.getCount() + " " + texts(screen()) + ", popup " + popup());
        }
        return this;
    }

    /** Waits for a popup, reads its text and closes it with its first button. */
    String answerPopup() {
        waitUntil(() -> popup() != null, "popup");
        // Taken before the click, because after the click the dialog no longer shows and popup()
        // returns null.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = popup();
        // "First button" means the positive one.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return text;
    }

    /** Whether the update check of the start has ended: no worker runs it any more. */
    static boolean updateCheckEnded() {
        // The task's worker thread carries the task's class name, so no such live thread means the
        // check has ended.
        return Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> UpdateCheckTask.class.getName().equals(thread.getName()));
    }

    /** The text of the popup that shows, or null. */
    static String popup() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the latest dialog counts. Once it is dismissed this returns null, even if an older
        // one still shows.
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    /** The texts shown, in order (entries excluded). */
    List<String> texts() {
        return texts(screen());
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Turned into a failure, because waitUntil declares no checked exception.
            throw new AssertionError(e);
        }
        idle();
    }

    static void idle() {
        // Runs only the main looper's queued work. Worker threads go on by themselves, which is
        // why the waits poll.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (View text : find(view, TextView.class, new ArrayList<>())) {
            // EditText is a TextView too. Entries are left out so that typed values don't show up
            // as texts.
            if (!(text instanceof EditText)) {
                texts.add(((TextView) text).getText().toString());
            }
        }
        return texts;
    }

    static List<View> find(View view, Class<?> type, List<View> found) {
        // Pre-order: a view is listed before its children.
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }
}
