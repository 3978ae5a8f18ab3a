package com.cyvevex.dp4mobile.common.models.config.form;

public class Field extends Label {
    private boolean readOnly;
    private String hint;

    /**
     * The first argument is the label text, the second the hint shown in the empty entry; starts
     * editable.
     */
    public Field(String text, String hint) {
        super(text);
        this.hint = hint;
        this.readOnly = false;
    }

    public String getHint() {
        return this.hint;
    }
}
