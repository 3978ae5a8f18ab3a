package com.cyvevex.dp4mobile.common.models.config.help;

import com.cyvevex.dp4mobile.common.models.config.form.AlphaColor;

/**
 * Holds a single AlphaColor built with its no-argument constructor.
 */
public class HelpState {
    private AlphaColor settings = new AlphaColor();

    public AlphaColor getSettings() {
        return settings;
    }
}
