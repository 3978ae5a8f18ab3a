package com.cyvevex.dp4mobile.common.models.config.form;

public class Hint extends Label {
    private String hint;

    public Hint(String str) {
        super(str);
        // The hint string is separate from the label text passed to super.
        this.hint = null;
    }

    public String getHint() {
        return this.hint;
    }

    public void setHint(String str) {
        this.hint = str;
    }
}
