package com.cyvevex.digipass.mobile.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the launcher and uses the first screen that the profile defines.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheActivationChoiceAndItsRowOpensTheActivation() throws Exception {
        Launcher launcher = Launcher.start().waitFor(21);

        // No account is stored: the choice of the activation (screen 21), one row per item of the profile's list.
        assertEquals(21, launcher.activity.getCount());
        assertEquals("Activation", launcher.texts().get(0));
        assertTrue(launcher.texts().contains("About activation"));

        // The tap goes through AppUiController to the activation flow on a worker thread.
        launcher.tap("Manual activation").waitFor(9);

        // The manual activation (screen 9): its title, its entries and its buttons.
        List<String> texts = launcher.texts();
        assertEquals("Manual activation", texts.get(0));
        assertTrue(texts.toString(), texts.contains("Serial number"));
        assertTrue(texts.toString(), texts.contains("Activation code"));
        assertTrue(texts.toString(), texts.contains("OK"));

        // What is typed there is what the flow reads back.
        launcher.type("Serial number", "1234567890");
        assertEquals("1234567890", launcher.activity.getLabel(9));
    }
}
