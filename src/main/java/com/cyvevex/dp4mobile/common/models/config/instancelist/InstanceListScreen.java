/*
 * Configures an instance-selection list screen: the ListScreen constructor gets false plus two
 * default captions, and one dynamic entry keyed InstanceList is registered.
 */
package com.cyvevex.dp4mobile.common.models.config.instancelist;

import com.cyvevex.dp4mobile.common.models.config.screen.ListScreen;

public class InstanceListScreen extends ListScreen {
public InstanceListScreen() {
  super(false, "Select a DIGIPASS", "Add a DIGIPASS");
  addDynamic("InstanceList");
}
}
