/*
 * Configures the offline time-synchronization screen with a single ServerTime label that asks for
 * the server time.
 */
package com.cyvevex.dp4mobile.common.models.config.settings;

import com.cyvevex.dp4mobile.common.models.config.screen.Screen;

public class OfflineTimeSyncScreen extends Screen {
public OfflineTimeSyncScreen() {
  super("Offline time synchronization", "Offline time synchronization");
  addLabel("ServerTime", "Please enter the server time.");
}
}
