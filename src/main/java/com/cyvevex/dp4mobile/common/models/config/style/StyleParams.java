/*
 * Stores scoring parameters as independent fields, each with one getter and one setter except the
 * write-only enabled flag. The doubles split into three thresholds and a set of weights. Each of
 * the four platform groups (android, ios, blackBerry and windowsPhone prefixes) pairs a
 * minimum-version string with a weight. No method combines, compares or validates these values:
 * every setter assigns its argument as given, and every getter returns the stored value.
 */
package com.cyvevex.dp4mobile.common.models.config.style;

/**
 * The profile's ScoreGeneration: the weights and thresholds of its categories. Defaults: the three
 * thresholds 1.0, every weight 0, and the minimum versions the text "0".
 */
public class StyleParams {
  private boolean enabled = false;
  private double platformThreshold = 1.0;
  /**
   * Weights accept any double, so negative, NaN or infinite values are stored unchanged because
   * the setters only assign.
   */
  private double rootingStatusWeight = 0;
  private double userThreshold = 1.0;
  private double passwordProtectedWeight = 0;
  private double biometryProtectedWeight = 0;
  /**
   * contextThreshold defaults to 1.0 like the other thresholds, while the weights default to 0.
   */
  private double contextThreshold = 1.0;
  private double geolocationWeight = 0;
  /**
   * Minimum versions are kept as text and are never parsed here, so "10" and "10.0" stay different
   * values.
   */
  private String androidMinimumVersion = "0";
  /**
   * androidWeight starts at 0 and enabled at false.
   */
  private double androidWeight = 0;
  private String iosMinimumVersion = "0";
  private double iosWeight = 0;
  private String blackBerryMinimumVersion = "0";
  private double blackBerryWeight = 0;
  private String windowsPhoneMinimumVersion = "0";
  private double windowsPhoneWeight = 0;
  public void setWindowsPhoneWeight(double windowsPhoneWeight) {
    this.windowsPhoneWeight = windowsPhoneWeight;
}
public void setPasswordProtectedWeight(double passwordProtectedWeight) {
  this.passwordProtectedWeight = passwordProtectedWeight;
}
  /**
   * No range is enforced, so a threshold of 1.5 or -1 is kept and returned unchanged.
   */
  public void setPlatformThreshold(double platformThreshold) {
    this.platformThreshold = platformThreshold;
  }
public void setRootingStatusWeight(double rootingStatusWeight) {
  this.rootingStatusWeight = rootingStatusWeight;
}
public void setUserThreshold(double userThreshold) {
  this.userThreshold = userThreshold;
}
  public double getBiometryProtectedWeight() {
    return this.biometryProtectedWeight;
}
public double getContextThreshold() {
  return this.contextThreshold;
}
  public double getGeolocationWeight() {
    return this.geolocationWeight;
  }
  public String getAndroidMinimumVersion() {
    return this.androidMinimumVersion;
}
  public double getAndroidWeight() {
    return this.androidWeight;
  }
public String getBlackBerryMinimumVersion() {
  return this.blackBerryMinimumVersion;
}
public double getBlackBerryWeight() {
  return this.blackBerryWeight;
 }
public String getIosMinimumVersion() {
  return this.iosMinimumVersion;
}
  public double getIosWeight() {
    return this.iosWeight;
}
  public String getWindowsPhoneMinimumVersion() {
  return this.windowsPhoneMinimumVersion;
}
  public double getWindowsPhoneWeight() {
    return this.windowsPhoneWeight;
}
  public double getPasswordProtectedWeight() {
    return this.passwordProtectedWeight;
  }
  public double getPlatformThreshold() {
    return this.platformThreshold;
 }
  public double getRootingStatusWeight() {
    return this.rootingStatusWeight;
}
  public double getUserThreshold() {
    return this.userThreshold;
  }
  public void setBiometryProtectedWeight(double biometryProtectedWeight) {
    this.biometryProtectedWeight = biometryProtectedWeight;
  }
  public void setContextThreshold(double contextThreshold) {
    this.contextThreshold = contextThreshold;
  }
  /**
   * enabled has a setter but no getter.
   */
  public void setEnabled(boolean enabled) {
  this.enabled = enabled;
 }
  public void setGeolocationWeight(double geolocationWeight) {
    this.geolocationWeight = geolocationWeight;
  }
  /**
   * null passes through, and getAndroidMinimumVersion then returns null instead of the "0"
   * default; the other three version setters behave the same way.
   */
  public void setAndroidMinimumVersion(String androidMinimumVersion) {
    this.androidMinimumVersion = androidMinimumVersion;
  }
  public void setAndroidWeight(double androidWeight) {
    this.androidWeight = androidWeight;
  }
public void setBlackBerryMinimumVersion(String blackBerryMinimumVersion) {
  this.blackBerryMinimumVersion = blackBerryMinimumVersion;
}
public void setBlackBerryWeight(double blackBerryWeight) {
  this.blackBerryWeight = blackBerryWeight;
}
  public void setIosMinimumVersion(String iosMinimumVersion) {
  this.iosMinimumVersion = iosMinimumVersion;
}
  public void setIosWeight(double iosWeight) {
    this.iosWeight = iosWeight;
}
 public void setWindowsPhoneMinimumVersion(String windowsPhoneMinimumVersion) {
  this.windowsPhoneMinimumVersion = windowsPhoneMinimumVersion;
}
}
