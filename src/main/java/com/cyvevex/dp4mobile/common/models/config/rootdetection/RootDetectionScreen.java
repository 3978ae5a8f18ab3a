/*
 * Configures the root-detection screen: a policy string that is "ignore" unless set, and one error
 * text under the key RootDetection registered at construction.
 */
package com.cyvevex.dp4mobile.common.models.config.rootdetection;

import com.cyvevex.dp4mobile.common.models.config.screen.Screen;

public class RootDetectionScreen extends Screen {
  private String policy = "ignore";
public RootDetectionScreen() {
   addError("RootDetection", "Your device is jailbroken or rooted. The application cannot be executed.");
}
  public String getPolicy() {
    return this.policy;
}
/**
 * Any string, null included, is stored unchanged; it is not checked against a set of known
 * policies.
 */
public void setPolicy(String policy) {
  this.policy = policy;
}
}
