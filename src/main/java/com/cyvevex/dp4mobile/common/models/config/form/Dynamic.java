/*
 * Wraps one text style for a dynamic form entry; the no-argument constructor makes a fresh default
 * style, and copy duplicates that style through TextStyle.copy.
 */
package com.cyvevex.dp4mobile.common.models.config.form;

public class Dynamic {
    private TextStyle style;

    public Dynamic() {
        this.style = new TextStyle();
    }

    public Dynamic(TextStyle style) {
        this.style = style;
    }

    public TextStyle getStyle() {
        return this.style;
    }

    /**
     * A Dynamic built with a null style makes this throw NullPointerException.
     */
    public Dynamic copy() {
        Dynamic dynamic = new Dynamic();
        dynamic.style = this.style.copy();
        return dynamic;
    }
}
