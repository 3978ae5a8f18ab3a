package com.cyvevex.dp4mobile.common.models.config.form;

/**
 * Base for text-bearing form elements; the text may be null.
 */
public abstract class TextBase {
    private String text;

    public TextBase(String str) {
        this.text = str;
    }

    public String getText() {
        return this.text;
    }

    /**
     * The same text as {@link #getText()}; error messages are read under this name.
     */
    public String getMessage() {
        return this.text;
    }

    public void setText(String str) {
        this.text = str;
    }
}
