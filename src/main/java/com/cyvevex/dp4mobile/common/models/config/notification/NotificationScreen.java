/*
 * Configures a notification list screen that owns a registration HttpRequest, a list of Form items
 * and an open-at-startup flag. The request and the list have getters but no setters, so callers
 * configure them in place; only the flag can be replaced.
 */
package com.cyvevex.dp4mobile.common.models.config.notification;

import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.config.screen.ListScreen;
import com.cyvevex.dp4mobile.common.models.config.form.Form;

import java.util.ArrayList;
import java.util.List;

public class NotificationScreen extends ListScreen {
  /**
   * Registration request and items list are created up front, so getters never return null on a new
   * instance.
   */
  private HttpRequest registrationRequest = new HttpRequest();
  private List<Form> items = new ArrayList<Form>();
  private boolean openAtStartup = false;
  public NotificationScreen() {
  // Only false is passed to ListScreen here, so the name is applied afterwards through setName.
  super(false);
  this.setName("Select notification");
}
/**
 * Returns the live list rather than a copy, so items a caller adds become part of this screen.
 */
public List<Form> getItems() {
  return this.items;
}
 public HttpRequest getRegistrationRequest() {
    return this.registrationRequest;
}
  public boolean isOpenAtStartup() {
    return this.openAtStartup;
}
  public void setOpenAtStartup(boolean openAtStartup) {
    this.openAtStartup = openAtStartup;
}
}
