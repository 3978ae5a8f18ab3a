/*
 * Configures the biometric face-protection screen by registering three labels (activation prompt,
 * deactivation prompt and a face-recognition description), a local-password field, four buttons
 * and one authentication-failed error. It mirrors BiometricFingerprintScreen and differs only in
 * its recognition-specific label and error keys.
 */
package com.cyvevex.dp4mobile.common.models.config.settings;

import com.cyvevex.dp4mobile.common.models.config.screen.Screen;

public class BiometricFaceScreen extends Screen {
public BiometricFaceScreen() {
  super("Manage biometric protection", "Manage biometric protection");
  addLabel("ActivationMessage", "Do you want to activate biometric protection?");
  addLabel("DeactivationMessage", "Do you want to deactivate biometric protection?");
  addLabel("BiometricFaceRecognitionDescriptionMessage", "Please authenticate using face recognition to protect your DIGIPASS");
  addField("Password", "Local password", "Enter your DIGIPASS\u00AE local password.");
  addButton("Yes", "Yes");
  addButton("No", "No");
  addButton("OK", "OK");
  addButton("Cancel", "Cancel");
  addError("BiometricFaceRecognitionAuthenticationFailed", "Authentication Failed.");
}
}
