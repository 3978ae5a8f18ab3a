package com.cyvevex.dp4mobile.common.models.config.form;

public class Popup extends Form {
    private boolean visible;

    /**
     * Delegates name and hint text to Form; both may be null.
     */
    public Popup(boolean z, String str, String str2) {
        super(str, str2);
        this.visible = z;
    }

    public Popup(boolean z, String str) {
        this(z, str, null);
    }

    public Popup(boolean z) {
        this(z, null, null);
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(boolean z) {
        this.visible = z;
    }
}
