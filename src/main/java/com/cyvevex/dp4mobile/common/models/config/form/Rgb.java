/*
 * Three int colour components with no range checks; the no-argument constructor gives red 0, green
 * 85 and blue 150.
 */
package com.cyvevex.dp4mobile.common.models.config.form;

public class Rgb {
    private int blue;
    private int green;
    private int red;

    public Rgb() {
        this(0, 85, 150);
    }

    public Rgb(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    /**
     * Package-private; TextStyle.copy uses it so each copied style owns a separate colour object.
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

    public void setBlue(int blue) {
        this.blue = blue;
    }

    public void setGreen(int green) {
        this.green = green;
    }

    public void setRed(int red) {
        this.red = red;
    }

    /**
     * Overwrites the values in this object instead of swapping references, so anyone already
     * holding this Rgb sees the new colour.
     */
    void copyFrom(Rgb rgb) {
        this.red = rgb.red;
        this.green = rgb.green;
        this.blue = rgb.blue;
    }
}
