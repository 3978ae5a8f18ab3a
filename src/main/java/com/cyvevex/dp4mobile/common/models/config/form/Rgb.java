package com.cyvevex.dp4mobile.common.models.config.form;

/**
 * Mutable colour with red, green and blue ints; no range is checked.
 */
public class Rgb {
    private int blue;
    private int green;
    private int red;

    /**
     * The default colour is red 0, green 85, blue 150.
     */
    public Rgb() {
        this(0, 85, 150);
    }

    public Rgb(int i, int j, int k) {
        this.red = i;
        this.green = j;
        this.blue = k;
    }

    /**
     * A new instance with the same channels, so changes to the copy do not reach this colour.
     */
    Rgb copy() {
        return new Rgb(this.red, this.green, this.blue);
    }

    public int getBlue() {
        return this.blue;
    }

    public int getGreen() {
        return this.green;
    }

    public int getRed() {
        return this.red;
    }

    public void setBlue(int i) {
        this.blue = i;
    }

    public void setGreen(int i) {
        this.green = i;
    }

    public void setRed(int i) {
        this.red = i;
    }

    /**
     * Copies values in place, keeping this object's identity for holders that share it; a null
     * argument throws.
     */
    void copyFrom(Rgb rgb) {
        this.red = rgb.red;
        this.green = rgb.green;
        this.blue = rgb.blue;
    }
}
