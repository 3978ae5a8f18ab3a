/*
 * A text-only message with no style, stored by key in a form's error table.
 */
package com.cyvevex.dp4mobile.common.models.config.form;

public class ErrorMessage extends TextBase {
    public ErrorMessage(String text) {
        super(text);
    }
}
