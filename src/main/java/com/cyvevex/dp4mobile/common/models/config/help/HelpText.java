/*
 * Holds one Label created at construction; there is no setter, so callers change it through
 * getText.
 */
package com.cyvevex.dp4mobile.common.models.config.help;

import com.cyvevex.dp4mobile.common.models.config.form.Label;

public class HelpText {
    private Label text = new Label("");

    public Label getText() {
        return text;
    }
}
