/*
 * Configures the languages screen with two different constructor texts, "Languages" and "Change
 * language", and a single dynamic entry keyed LanguageList.
 */
package com.cyvevex.dp4mobile.common.models.config.settings;

import com.cyvevex.dp4mobile.common.models.config.screen.Screen;

public class LanguagesScreen extends Screen {
public LanguagesScreen() {
  super("Languages", "Change language");
  addDynamic("LanguageList");
}
}
