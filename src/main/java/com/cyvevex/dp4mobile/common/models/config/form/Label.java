/*
 * Text plus a style; every label starts with its own default style, and copy builds a new label
 * with the same text and an independent copied style.
 */
package com.cyvevex.dp4mobile.common.models.config.form;

public class Label extends TextBase {
    private TextStyle style = new TextStyle();

    public Label(String text) {
        super(text);
    }

    public TextStyle getStyle() {
        return this.style;
    }

    /**
     * Keeps the given style object itself, so the caller's later changes show here.
     */
    public void setStyle(TextStyle textStyle) {
        this.style = textStyle;
    }

    public Label copy() {
        Label label = new Label(getText());
        label.style = this.style.copy();
        return label;
    }
}
