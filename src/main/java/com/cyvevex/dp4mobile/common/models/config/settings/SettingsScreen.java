/*
 * Keeps the settings sub-screens in one untyped list, screens, and finds each kind by an int
 * position stored in its own index field. A caller fills the list through getScreens and records
 * each position with the matching setter. A typed getter then reads the element at that position
 * and casts it. Each index starts at -1, so a typed getter called before its index is set makes
 * List.get throw IndexOutOfBoundsException. A position that holds another kind of screen makes the
 * cast throw ClassCastException.
 */
package com.cyvevex.dp4mobile.common.models.config.settings;

import com.cyvevex.dp4mobile.common.models.config.screen.Screen;

import java.util.ArrayList;
import java.util.List;

public class SettingsScreen extends Screen {
public SettingsScreen() {
  super("Settings", "Settings");
}
private int changePasswordIndex = -1;
public int getChangePasswordIndex() {
  return this.changePasswordIndex;
}
/**
 * reactivationIndex has an index getter but no typed screen getter, so its element is reached only
 * through getScreens and this index.
 */
private int reactivationIndex = -1;
private int onlineSyncIndex = -1;
private int offlineSyncIndex = -1;
private int instanceInfoIndex = -1;
private int providerInfoIndex = -1;
private int renameIndex = -1;
private int deleteIndex = -1;
private int languagesIndex = -1;
private int tokenDerivationIndex = -1;
private int biometricFingerprintIndex = -1;
private int biometricFaceIndex = -1;
private int addInstanceIndex = -1;
private boolean iconInTopBar = false;
/**
 * Elements are typed as Object, so nothing limits what goes in; only the cast in each typed getter
 * checks the type, and only on read.
 */
private List<Object> screens = new ArrayList<Object>();
  /**
   * Every typed screen getter goes through here, and the index is passed straight to List.get
   * without a check for -1.
   */
  private Object screenAt(int index) {
    return this.screens.get(index);
  }
  public ChangePasswordScreen getChangePasswordScreen() {
    // Example: with screens holding a ChangePasswordScreen at 0 and a LanguagesScreen at 1, index
    // 0 returns the first element, while index 1 fails the cast with ClassCastException.
    return (ChangePasswordScreen) screenAt(this.changePasswordIndex);
  }
  public DeleteInstanceScreen getDeleteScreen() {
  return (DeleteInstanceScreen) screenAt(deleteIndex);
}
  public InstanceInfoScreen getInstanceInfoScreen() {
    return (InstanceInfoScreen) screenAt(instanceInfoIndex);
  }
public BiometricFaceScreen getBiometricFaceScreen() {
  return (BiometricFaceScreen) screenAt(biometricFaceIndex);
}
  public int getBiometricFaceIndex() {
    return this.biometricFaceIndex;
  }
  public void setAddInstanceIndex(int addInstanceIndex) {
    this.addInstanceIndex = addInstanceIndex;
  }
  /**
   * Only the stored int changes and the list is not touched, so the index keeps pointing at
   * whatever later sits at that position.
   */
  public void setChangePasswordIndex(int changePasswordIndex) {
    this.changePasswordIndex = changePasswordIndex;
}
  public void setDeleteIndex(int deleteIndex) {
  this.deleteIndex = deleteIndex;
}
  public void setInstanceInfoIndex(int instanceInfoIndex) {
    this.instanceInfoIndex = instanceInfoIndex;
  }
  public void setBiometricFaceIndex(int biometricFaceIndex) {
    this.biometricFaceIndex = biometricFaceIndex;
}
  public void setBiometricFingerprintIndex(int biometricFingerprintIndex) {
    this.biometricFingerprintIndex = biometricFingerprintIndex;
  }
  public void setLanguagesIndex(int languagesIndex) {
    this.languagesIndex = languagesIndex;
}
public void setOfflineSyncIndex(int offlineSyncIndex) {
  this.offlineSyncIndex = offlineSyncIndex;
}

  public void setOnlineSyncIndex(int onlineSyncIndex) {
    this.onlineSyncIndex = onlineSyncIndex;
  }
public void setProviderInfoIndex(int providerInfoIndex) {
  this.providerInfoIndex = providerInfoIndex;
}
public void setReactivationIndex(int reactivationIndex) {
  this.reactivationIndex = reactivationIndex;
}
  public void setTokenDerivationIndex(int tokenDerivationIndex) {
  this.tokenDerivationIndex = tokenDerivationIndex;
}
public BiometricFingerprintScreen getBiometricFingerprintScreen() {
  return (BiometricFingerprintScreen) screenAt(biometricFingerprintIndex);
}
public int getBiometricFingerprintIndex() {
  return this.biometricFingerprintIndex;
}
public LanguagesScreen getLanguagesScreen() {
  return (LanguagesScreen) screenAt(languagesIndex);
}
  public OfflineTimeSyncScreen getOfflineSyncScreen() {
    return (OfflineTimeSyncScreen) screenAt(offlineSyncIndex);
  }
public OnlineTimeSyncScreen getOnlineSyncScreen() {
  return (OnlineTimeSyncScreen) screenAt(onlineSyncIndex);
}
 public ProviderInfoScreen getProviderInfoScreen() {
 return (ProviderInfoScreen) screenAt(providerInfoIndex);
}
  public int getReactivationIndex() {
    return this.reactivationIndex;
}
public TokenDerivationScreen getTokenDerivationScreen() {
  return (TokenDerivationScreen) screenAt(tokenDerivationIndex);
 }
  public int getTokenDerivationIndex() {
    return this.tokenDerivationIndex;
}
  public void setRenameIndex(int renameIndex) {
  this.renameIndex = renameIndex;
}
 public RenameInstanceScreen getRenameScreen() {
  return (RenameInstanceScreen) screenAt(renameIndex);
}
  /**
   * Returns the live list rather than a copy, so inserting or removing elements shifts the
   * positions that the index fields refer to.
   */
  public List<Object> getScreens() {
    return this.screens;
  }
  public boolean isIconInTopBar() {
    return this.iconInTopBar;
  }
/**
 * iconInTopBar is only stored here; nothing in this class reads it.
 */
public void setIconInTopBar(boolean iconInTopBar) {
  this.iconInTopBar = iconInTopBar;
}
}
