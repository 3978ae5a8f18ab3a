/*
 * Declares four shared TextStyle constants; interface fields are implicitly public static final,
 * so every user reads the same objects. Primary, secondary and highlight use the same Rgb
 * components.
 */
package com.cyvevex.dp4mobile.common.models.config;

import com.cyvevex.dp4mobile.common.models.config.form.Rgb;
import com.cyvevex.dp4mobile.common.models.config.form.TextStyle;

public interface ColorPalette {

    public TextStyle primaryColor = new TextStyle(new Rgb(0, 0, 255));

    public TextStyle secondaryColor = new TextStyle(new Rgb(0, 0, 255));

    public TextStyle textColor = new TextStyle(new Rgb(0, 0, 0));

    public TextStyle highlightColor = new TextStyle(new Rgb(0, 0, 255));

}
