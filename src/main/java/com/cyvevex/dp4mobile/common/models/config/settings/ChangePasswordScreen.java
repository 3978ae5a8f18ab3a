/*
 * Configures the change-password screen, registering three fields (old, new and confirmation
 * password) and eleven error texts in the constructor. The errors cover an empty or too-short old
 * password, a failed old-password check, character-class rules for either password, an empty,
 * too-short or weak new password, and a confirmation mismatch.
 */
package com.cyvevex.dp4mobile.common.models.config.settings;

import com.cyvevex.dp4mobile.common.models.config.screen.Screen;

public class ChangePasswordScreen extends Screen {
  public ChangePasswordScreen() {
  super("Change password", "Change password");
  addField("OldPassword", "Old password", "Please enter your current DIGIPASS\u00AE local password.");
  addField("NewPassword", "New password", "Please enter your new DIGIPASS\u00AE local password.");
  addField("ConfirmationPassword", "Confirmation password", "Enter your confirmation password.");
  addError("OldPasswordEmpty", "You must enter the old local password.");
  // The text carries the %_MinLength_% token instead of a number, so this class fixes no minimum
  // length; the too-short error for the new password uses the same token.
  addError("OldPasswordTooShort", "The old local password is too short. The minimal length is %_MinLength_%.");
  addError("PasswordWrong", "The validation of the old local password failed.");
  // Each of the new and old passwords gets both an alphanumeric and a numeric variant, so either
  // character rule can be reported with its own text.
  addError("NewPasswordCharactersNotAlphanumeric", "The new password must be alphanumerical.");
  addError("NewPasswordCharactersNotNumeric", "The new password must be numerical.");
  addError("OldPasswordCharactersNotAlphanumeric", "The old password must be alphanumerical.");
  addError("OldPasswordCharactersNotNumeric", "The old password must be numerical.");
  addError("NewPasswordEmpty", "You must enter a new local password.");
  addError("NewPasswordTooShort", "The new local password is too short. The minimal length is %_MinLength_%.");
  addError("PasswordWeak", "The new local password is weak.");
  addError("ConfirmationPasswordIncorrect", "The confirmation password does not match to the password.");
}
}
