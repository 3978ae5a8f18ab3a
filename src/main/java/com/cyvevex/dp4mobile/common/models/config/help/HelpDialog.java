/*
 * A Form subclass that adds nothing, so it behaves exactly as Form.
 */
package com.cyvevex.dp4mobile.common.models.config.help;

import com.cyvevex.dp4mobile.common.models.config.form.Form;

public class HelpDialog extends Form {
}
