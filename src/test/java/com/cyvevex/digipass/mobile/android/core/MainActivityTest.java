package com.cyvevex.digipass.mobile.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.view.CommandRow;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the launcher and uses the first screen that the profile defines.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheActivationChoiceAndItsRowOpensTheActivation() throws Exception {
        // The device identity that the app's keys are bound to.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "0123456789abcdef");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The update check at start runs on a worker thread; unanswered, it lets the start go on.
        for (int i = 0; i < 500 && activity.getCount() != 21; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // No account is stored: the choice of the activation (screen 21), one row per item of the profile's list.
        assertEquals(21, activity.getCount());
        View screen = activity.getWindow().getDecorView();
        assertEquals("Activation", texts(screen).get(0));
        CommandRow manual = row(screen, "Manual activation");
        assertNotNull(row(screen, "About activation"));

        // The tap goes through AppUiController to the activation flow on a worker thread.
        manual.performClick();
        for (int i = 0; i < 500 && !texts(screen).get(0).equals("Manual activation"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The manual activation (screen 9): its title, its entries and its buttons.
        assertEquals(9, activity.getCount());
        List<String> texts = texts(screen);
        assertEquals("Manual activation", texts.get(0));
        assertTrue(texts.toString(), texts.contains("Serial number"));
        assertTrue(texts.toString(), texts.contains("Activation code"));
        assertTrue(texts.toString(), texts.contains("OK"));

        // What is typed there is what the flow reads back.
        EditText serial = (EditText) find(screen, EditText.class, null).get(0);
        serial.setText("1234567890");
        assertEquals("1234567890", activity.getLabel(9));
    }

    private static CommandRow row(View screen, String text) {
        for (View row : find(screen, CommandRow.class, null)) {
            if (texts(row).contains(text)) {
                return (CommandRow) row;
            }
        }
        return null;
    }

    /**
     * The texts shown, in order (entries excluded).
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (View text : find(view, TextView.class, null)) {
            if (!(text instanceof EditText)) {
                texts.add(((TextView) text).getText().toString());
            }
        }
        return texts;
    }

    private static List<View> find(View view, Class<?> type, List<View> found) {
        if (found == null) {
            found = new ArrayList<>();
        }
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
