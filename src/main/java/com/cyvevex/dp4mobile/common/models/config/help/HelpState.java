package com.cyvevex.dp4mobile.common.models.config.help;

import com.cyvevex.dp4mobile.common.models.config.form.AlphaColor;

/**
 * A separator: holds its single AlphaColor, built with its no-argument constructor.
 */
public class HelpState {
    private AlphaColor color = new AlphaColor();

    public AlphaColor getColor() {
        return color;
    }
}
