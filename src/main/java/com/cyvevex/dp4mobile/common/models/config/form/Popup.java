/*
 * A form with a visible flag; each constructor sets the flag and passes name and hint text on to
 * Form, using null for any that is left out.
 */
package com.cyvevex.dp4mobile.common.models.config.form;

public class Popup extends Form {
    private boolean visible;

    public Popup(boolean visible, String name, String hintText) {
        super(name, hintText);
        this.visible = visible;
    }

    public Popup(boolean visible, String name) {
        this(visible, name, null);
    }

    public Popup(boolean visible) {
        this(visible, null, null);
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
