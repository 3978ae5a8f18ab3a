/*
 * Configures the token-derivation screen. It registers labels for the result, a clipboard notice,
 * the serial number and the biometric prompts, then a challenge field and a local-password field,
 * two dynamic entries, Cancel, OK and Fallback buttons, and two authentication-failed errors. It
 * also owns an ActionOptions for output data, reached only through its getter.
 */
package com.cyvevex.dp4mobile.common.models.config.settings;

import com.cyvevex.dp4mobile.common.models.action.ActionOptions;
import com.cyvevex.dp4mobile.common.models.config.screen.Screen;

public class TokenDerivationScreen extends Screen {
  /**
   * Output data of the derivation action, created empty so the getter never returns null.
   */
  private ActionOptions outputData = new ActionOptions();
public TokenDerivationScreen() {
  super("Token derivation", "Re-generate derivation code");
  addLabel("ResultResponse", "Generated response:");
  addLabel("ClipboardCopyResponse", "Response copied to clipboard");
  addLabel("SerialNumber", "Serial number: ");
  addLabel("BiometricFingerprintRecognitionDescriptionMessage", "Please authenticate using fingerprint recognition to protect your DIGIPASS");
  addLabel("BiometricFaceRecognitionDescriptionMessage", "Please authenticate using face recognition to protect your DIGIPASS");
  // The fingerprint and face fallback labels carry the same text but separate keys, so each can be
  // changed on its own.
  addLabel("BiometricFingerprintRecognitionFallbackDescriptionMessage", "Please authenticate using your DIGIPASS password.");
  addLabel("BiometricFaceRecognitionFallbackDescriptionMessage", "Please authenticate using your DIGIPASS password.");
  addField("Challenge", "Challenge", "Enter the challenge.");
  addField("VerifyPassword", "Local password", "Enter your DIGIPASS\u00AE local password.");
  // ResultResponse and SerialNumber are each registered twice under the same key, once as a label
  // and once as a dynamic entry.
  addDynamic("ResultResponse");
  addDynamic("SerialNumber");
  addButton("Cancel", "Cancel");
  addButton("OK", "OK");
  // A third button next to Cancel and OK; it goes with the two fallback description labels above.
  addButton("Fallback", "Fallback");
  addError("BiometricFingerprintRecognitionAuthenticationFailed", "Authentication Failed.");
  addError("BiometricFaceRecognitionAuthenticationFailed", "Authentication Failed.");
}
  /**
   * Returns the same object on every call, so changes made by callers stay on this screen.
   */
  public ActionOptions getOutputData() {
    return this.outputData;
}
}
