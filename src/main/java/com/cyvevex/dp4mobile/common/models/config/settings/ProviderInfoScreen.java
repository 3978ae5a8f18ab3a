/*
 * Configures the provider-information screen with one multi-line label keyed ProviderInfo.
 */
package com.cyvevex.dp4mobile.common.models.config.settings;

import com.cyvevex.dp4mobile.common.models.config.screen.Screen;

public class ProviderInfoScreen extends Screen {
public ProviderInfoScreen() {
  super("Provider information", "Provider information");
      // The whole text is one string; its line breaks are embedded as \n instead of being added as
      // separate labels.
      addLabel("ProviderInfo", "\nDIGIPASS\u00AE v4.0\n\nACME DIGIPASS\u00AE for Mobile\n\nCopyright (c) since 1999. ACME. All rights reserved.\n\nWeb: http://www.acme.example\nE-Mail: support@acme.example");

}
}
