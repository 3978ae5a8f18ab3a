/*
 * Configures the online time-synchronization screen with a wait-message label and an HttpRequest,
 * both set up when the screen is built.
 */
package com.cyvevex.dp4mobile.common.models.config.settings;

import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.config.screen.Screen;

public class OnlineTimeSyncScreen extends Screen {
  /**
   * The request has a getter but no setter, so callers configure this same object in place.
   */
  private HttpRequest syncRequest = new HttpRequest();
public OnlineTimeSyncScreen() {
  super("Online time synchronization", "Online time synchronization");
  addLabel("GetServerTimeWaitMessage", "Retrieving synchronization data, please wait...");
}
  public HttpRequest getSyncRequest() {
    return this.syncRequest;
  }
}
