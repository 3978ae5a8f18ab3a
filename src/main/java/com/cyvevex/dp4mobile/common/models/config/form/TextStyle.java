package com.cyvevex.dp4mobile.common.models.config.form;

/**
 * Defaults are size 12, no bold, italic or underline, letter spacing 4.
 */
public class TextStyle {
    private boolean bold;
    private Rgb color;
    private String fontFamily;
    private String fontName;
    private int fontSize;
    private boolean italic;
    private int letterSpacing;
    private boolean underlined;

    public TextStyle() {
        this.fontSize = 12;
        this.bold = false;
        this.italic = false;
        this.underlined = false;
        this.letterSpacing = 4;
        this.color = new Rgb();
    }

    /**
     * Uses the given colour by reference instead of a new default Rgb.
     */
    public TextStyle(Rgb rgb) {
        this.fontSize = 12;
        this.bold = false;
        this.italic = false;
        this.underlined = false;
        this.letterSpacing = 4;
        this.color = rgb;
    }

    /**
     * Deep copy: the colour is copied too, so edits to the copy leave this style unchanged.
     */
    TextStyle copy() {
        TextStyle textStyle = new TextStyle();
        textStyle.fontFamily = this.fontFamily;
        textStyle.fontName = this.fontName;
        textStyle.fontSize = this.fontSize;
        textStyle.bold = this.bold;
        textStyle.italic = this.italic;
        textStyle.underlined = this.underlined;
        textStyle.letterSpacing = this.letterSpacing;
        textStyle.color = this.color.copy();
        return textStyle;
    }

    public int getLetterSpacing() {
        return this.letterSpacing;
    }

    public Rgb getColor() {
        return this.color;
    }

    public String getFontName() {
        return this.fontName;
    }

    public int getFontSize() {
        return this.fontSize;
    }

    public boolean isBold() {
        return this.bold;
    }

    public boolean isItalic() {
        return this.italic;
    }

    public boolean isUnderlined() {
        return this.underlined;
    }

    public void setLetterSpacing(int i) {
        this.letterSpacing = i;
    }

    public void setBold(boolean z) {
        this.bold = z;
    }

    public void setColor(Rgb rgb) {
        this.color = rgb;
    }

    public void setFontName(String str) {
        this.fontName = str;
    }

    public void setItalic(boolean z) {
        this.italic = z;
    }

    public void setFontSize(int i) {
        this.fontSize = i;
    }

    public void setUnderlined(boolean z) {
        this.underlined = z;
    }

    /**
     * Overwrites this colour's channels in place instead of taking the other Rgb, so a colour
     * object shared with this style also changes.
     */
    public void copyFrom(TextStyle textStyle) {
        this.fontFamily = textStyle.fontFamily;
        this.fontName = textStyle.fontName;
        this.fontSize = textStyle.fontSize;
        this.bold = textStyle.bold;
        this.italic = textStyle.italic;
        this.underlined = textStyle.underlined;
        this.letterSpacing = textStyle.letterSpacing;
        this.color.copyFrom(textStyle.color);
    }
}
