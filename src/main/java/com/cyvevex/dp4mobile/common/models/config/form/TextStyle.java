/*
 * Describes how text is drawn: font name and family, size, bold, italic and underline flags,
 * alignment and an Rgb colour. Objects passed to constructors and setters are stored by reference.
 * copy makes an independent deep copy, and copyFrom writes another style's values into this one in
 * place. Both copy and copyFrom need non-null colours on the styles they touch.
 */
package com.cyvevex.dp4mobile.common.models.config.form;

/**
 * Defaults are size 12, no bold, italic or underline, alignment 4 (left).
 */
public class TextStyle {
    private boolean bold;
    private Rgb color;
    /**
     * Has no getter or setter; its value moves only through copy and copyFrom.
     */
    private String fontFamily;
    private String fontName;
    private int fontSize;
    private boolean italic;
    private int alignment;
    private boolean underlined;

    /**
     * Each style gets a new Rgb of its own, so changing one default style's colour never affects
     * another.
     */
    public TextStyle() {
        this.fontSize = 12;
        this.bold = false;
        this.italic = false;
        this.underlined = false;
        this.alignment = 4;
        this.color = new Rgb();
    }

    /**
     * Stores the given Rgb itself; a null rgb makes copy and copyFrom throw NullPointerException.
     */
    public TextStyle(Rgb rgb) {
        this.fontSize = 12;
        this.bold = false;
        this.italic = false;
        this.underlined = false;
        this.alignment = 4;
        this.color = rgb;
    }

    /**
     * Package-private deep copy: the colour is copied too, so editing the copy's colour leaves
     * this style unchanged.
     */
    TextStyle copy() {
        TextStyle textStyle = new TextStyle();
        textStyle.fontFamily = this.fontFamily;
        textStyle.fontName = this.fontName;
        textStyle.fontSize = this.fontSize;
        textStyle.bold = this.bold;
        textStyle.italic = this.italic;
        textStyle.underlined = this.underlined;
        textStyle.alignment = this.alignment;
        textStyle.color = this.color.copy();
        return textStyle;
    }

    public int getAlignment() {
        return this.alignment;
    }

    /**
     * Returns the live colour object, so changing its components restyles this text directly.
     */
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

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    /**
     * Replaces the reference; the previous colour object is left as it was for anyone still
     * holding it.
     */
    public void setColor(Rgb rgb) {
        this.color = rgb;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setUnderlined(boolean underlined) {
        this.underlined = underlined;
    }

    /**
     * Unlike setColor, this writes the colour values into this style's existing Rgb, so references
     * already handed out by getColor see the change.
     */
    public void copyFrom(TextStyle textStyle) {
        this.fontFamily = textStyle.fontFamily;
        this.fontName = textStyle.fontName;
        this.fontSize = textStyle.fontSize;
        this.bold = textStyle.bold;
        this.italic = textStyle.italic;
        this.underlined = textStyle.underlined;
        this.alignment = textStyle.alignment;
        this.color.copyFrom(textStyle.color);
    }
}
