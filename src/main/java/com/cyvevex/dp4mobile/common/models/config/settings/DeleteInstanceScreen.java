/*
 * Configures the delete-instance screen with a confirmation label and two buttons. The label
 * embeds %_InstanceName_% where the instance name appears.
 */
package com.cyvevex.dp4mobile.common.models.config.settings;

import com.cyvevex.dp4mobile.common.models.config.screen.Screen;

public class DeleteInstanceScreen extends Screen {
public DeleteInstanceScreen() {
  super("Delete the DIGIPASS", "Delete the DIGIPASS");
  this.addLabel("ConfirmationMessage", "You are about to definitely destroy your DIGIPASS '%_InstanceName_%'. Do you confirm?");
  // The key and the shown text differ here: key OK carries Yes, and key Cancel carries No.
  this.addButton("OK", "Yes");
  this.addButton("Cancel", "No");
}
}
