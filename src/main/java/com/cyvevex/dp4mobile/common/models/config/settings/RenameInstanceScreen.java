/*
 * Configures the rename screen with one name field and two errors: one for an empty name and one
 * for a name already in use.
 */
package com.cyvevex.dp4mobile.common.models.config.settings;

import com.cyvevex.dp4mobile.common.models.config.screen.Screen;

public class RenameInstanceScreen extends Screen {
  public RenameInstanceScreen() {
  super("Rename the DIGIPASS", "Rename the DIGIPASS");
  addField("RenameInstance", "Change the DIGIPASS name", "Enter the DIGIPASS name");
  addError("InstanceNameEmpty", "You must enter a DIGIPASS name.");
  addError("InstanceNameAlreadyUsed", "The DIGIPASS name you entered is already used.");
}
}
