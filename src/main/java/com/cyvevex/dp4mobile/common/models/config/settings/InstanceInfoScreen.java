/*
 * Configures the instance-information screen with seven labels, from SerialNumber through Build.
 * Seven dynamic entries follow under the same keys and in the same order.
 */
package com.cyvevex.dp4mobile.common.models.config.settings;

import com.cyvevex.dp4mobile.common.models.config.screen.Screen;

public class InstanceInfoScreen extends Screen {
  public InstanceInfoScreen() {
  super("DIGIPASS information", "DIGIPASS information");
  addLabel("SerialNumber", "Serial number: ");
  // The caption embeds the %_CryptoAppIndex_% token, so the application index is not fixed in this
  // text.
  addLabel("ApplicationCounter", "Application %_CryptoAppIndex_% counter: ");
  addLabel("PhoneGMTTime", "Phone GMT time: ");
  addLabel("ClientServerTimeShift", "Client/Server time shift: ");
  addLabel("RegistrationIdentifier", "Registration identifier: ");
  addLabel("UserIdentifier", "User identifier: ");
  addLabel("Build", "Build: ");
  addDynamic("SerialNumber");
  addDynamic("ApplicationCounter");
  addDynamic("PhoneGMTTime");
  addDynamic("ClientServerTimeShift");
  addDynamic("RegistrationIdentifier");
  addDynamic("UserIdentifier");
  addDynamic("Build");
}
}
