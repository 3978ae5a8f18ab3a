/*
 * Abstract holder of one text string, set at construction and replaceable through setText, with no
 * null check.
 */
package com.cyvevex.dp4mobile.common.models.config.form;

public abstract class TextBase {
    private String text;

    public TextBase(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
