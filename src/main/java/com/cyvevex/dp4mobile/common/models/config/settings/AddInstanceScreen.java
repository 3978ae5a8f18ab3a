/*
 * Configures the add-instance screen, passing the same default text as both constructor arguments
 * and registering nothing else.
 */
package com.cyvevex.dp4mobile.common.models.config.settings;

import com.cyvevex.dp4mobile.common.models.config.screen.Screen;

public class AddInstanceScreen extends Screen {
public AddInstanceScreen() {
  super("Add a DIGIPASS instance", "Add a DIGIPASS instance");
}
}
