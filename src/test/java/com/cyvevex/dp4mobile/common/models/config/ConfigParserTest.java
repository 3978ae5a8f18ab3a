package com.cyvevex.dp4mobile.common.models.config;

import static org.junit.Assert.assertEquals;

import com.cyvevex.dp4mobile.common.models.action.ActionModel;
import com.cyvevex.dp4mobile.common.models.activation.StandardActivationEntry;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Reads the profile shipped in the app's assets through ConfigParser.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigParserTest {

	@Test
	public void parsesTheShippedProfile() throws Exception {
		ActivationSettings config;
		// The stream is closed as soon as parsing ends.
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("xml/profile.xml")) {
			config = ConfigParser.parseConfiguration(in);
		}

		// Index 0 is the profile's first standard activation.
		StandardActivationEntry activation = config.getActivationFlow().getStandardActivations().get(0);
		assertEquals("standard", activation.getId());
		// General comes last in the profile, so its defaults reach the activation's screens.
		assertEquals("You must enter a local password.",
				activation.getActivationData().getError("PasswordEmpty").getText());

		// The first application must be an ActionModel. Any other first entry fails the cast
		// rather than an assertion.
		ActionModel action = (ActionModel) config.getApplicationList().getApplications().get(0);
		assertEquals("otp", action.getId());
		assertEquals(1, action.getCryptoAppIndex());
		assertEquals("One-time password", action.getName());
		assertEquals("Your code:", action.getLabel("ResultResponse").getText());
		// The label names the text class "code" defined later, in General's TextLayouts.
		assertEquals(18, action.getLabel("ResultResponse").getStyle().getFontSize());

		// These values are those in the shipped profile.xml, so changing the profile changes them.
		assertEquals(3, config.getGeneral().getPasswordFormat());
		// 300 seconds is five minutes.
		assertEquals(300, config.getGeneral().getGlobalPassword().getTimeoutSeconds());
		assertEquals("Change password", config.getSettings().getChangePasswordScreen().getName());
	}
}
