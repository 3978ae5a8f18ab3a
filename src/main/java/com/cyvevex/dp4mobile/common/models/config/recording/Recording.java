package com.cyvevex.dp4mobile.common.models.config.recording;

import java.util.ArrayList;
import java.util.List;

public class Recording {
  private int maxCount;
  /**
   * Samples start as an empty list that callers fill through the returned reference; it is never
   * null unless replaced.
   */
  private List<Bounds> samples = new ArrayList<Bounds>();
  private int minCount;
  private boolean enabled = false;
  public int getMaxCount() {
  return this.maxCount;
}
public List<Bounds> getSamples() {
  return this.samples;
}
  public int getMinCount() {
    return this.minCount;
  }
  public boolean isEnabled() {
    return this.enabled;
  }
  public void setMaxCount(int maxCount) {
    this.maxCount = maxCount;
  }
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
   public void setMinCount(int minCount) {
    this.minCount = minCount;
  }
{
maxCount = 1000;
minCount = 10;
}
}
