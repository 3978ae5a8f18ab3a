package com.cyvevex.dp4mobile.common.models.config.recording;

import java.util.ArrayList;
import java.util.List;

public class Recording {
  private int accuracy;
  /**
   * Authorized zones start as an empty list that callers fill through the returned reference; it is
   * never null unless replaced.
   */
  private List<Bounds> authorizedZones = new ArrayList<Bounds>();
  private int timeout;
  private boolean enabled = false;
  public int getAccuracy() {
  return this.accuracy;
}
public List<Bounds> getAuthorizedZones() {
  return this.authorizedZones;
}
  public int getTimeout() {
    return this.timeout;
  }
  public boolean isEnabled() {
    return this.enabled;
  }
  public void setAccuracy(int accuracy) {
    this.accuracy = accuracy;
  }
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
   public void setTimeout(int timeout) {
    this.timeout = timeout;
  }
{
accuracy = 1000;
timeout = 10;
}
}
