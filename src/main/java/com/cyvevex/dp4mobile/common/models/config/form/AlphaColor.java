/*
 * Extends the base colour with an alpha value that both constructors set to 179; the no-argument
 * form keeps the base default colour, and setAlpha accepts any int.
 */
package com.cyvevex.dp4mobile.common.models.config.form;

public class AlphaColor extends Rgb {
    private int alpha;

    public AlphaColor(int red, int green, int blue) {
        super(red, green, blue);
        this.alpha = 179;
    }

    public int getAlpha() {
        return this.alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public AlphaColor() {
        this.alpha = 179;
    }
}
