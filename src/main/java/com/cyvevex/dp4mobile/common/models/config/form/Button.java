package com.cyvevex.dp4mobile.common.models.config.form;

/**
 * A button's text, kept in a Form under a key; no behaviour beyond TextBase.
 */
public class Button extends TextBase {
    /**
     * A button carries nothing but the text passed to TextBase.
     */
    public Button(String text) {
        super(text);
    }
}
