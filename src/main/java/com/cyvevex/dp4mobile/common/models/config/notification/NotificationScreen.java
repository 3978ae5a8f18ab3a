package com.cyvevex.dp4mobile.common.models.config.notification;

import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.config.screen.ListScreen;
import com.cyvevex.dp4mobile.common.models.config.form.Form;

import java.util.ArrayList;
import java.util.List;

public class NotificationScreen extends ListScreen {
  /**
   * Details request and items list are created up front, so getters never return null on a new
   * instance.
   */
  private HttpRequest details = new HttpRequest();
  private List<Form> items = new ArrayList<Form>();
  private boolean notificationEnabled = false;
  public NotificationScreen() {
  // Unlike the instance list, this list screen passes only the flag and sets its name afterwards.
  super(false);
  this.setName("Select notification");
}
public List<Form> getItems() {
  return this.items;
}
 public HttpRequest getDetails() {
    return this.details;
}
  public boolean isNotificationEnabled() {
    return this.notificationEnabled;
}
  public void setNotificationEnabled(boolean notificationEnabled) {
    this.notificationEnabled = notificationEnabled;
}
}
