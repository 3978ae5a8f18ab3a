/*
 * Holds one Hint built with the argument "Reactivation"; it has a getter but no setter, so it is
 * never replaced.
 */
package com.cyvevex.dp4mobile.common.models.config.settings;

import com.cyvevex.dp4mobile.common.models.config.form.Hint;

public class ReactivationHolder {
  private Hint reactivation = new Hint("Reactivation");
  public Hint getReactivation() {
    return this.reactivation;
  }
}
