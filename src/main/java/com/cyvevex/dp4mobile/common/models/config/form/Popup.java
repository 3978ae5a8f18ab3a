package com.cyvevex.dp4mobile.common.models.config.form;

public class Popup extends Form {
    private boolean enabled;

    /**
     * Delegates name and hint text to Form; both may be null.
     */
    public Popup(boolean enabled, String name, String hintText) {
        super(name, hintText);
        this.enabled = enabled;
    }

    public Popup(boolean enabled, String name) {
        this(enabled, name, null);
    }

    public Popup(boolean enabled) {
        this(enabled, null, null);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
