package com.cyvevex.dp4mobile.common.models.config.form;

public class Hint extends Label {
    private String icon;

    public Hint(String text) {
        super(text);
        // The icon is separate from the label text passed to super.
        this.icon = null;
    }

    public String getIcon() {
        return this.icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
