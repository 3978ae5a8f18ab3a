package com.cyvevex.dp4mobile.common.models.config.form;

/**
 * An Rgb with an extra alpha channel, which starts at 179 in both constructors.
 */
public class AlphaColor extends Rgb {
    private int alpha;

    public AlphaColor(int v, int w, int x) {
        super(v, w, x);
        this.alpha = 179;
    }

    public int getAlpha() {
        return this.alpha;
    }

    public void setAlpha(int i) {
        this.alpha = i;
    }

    public AlphaColor() {
        this.alpha = 179;
    }
}
