package com.cyvevex.dp4mobile.common.models.config.form;

public class Field extends Label {
    private boolean readOnly;
    private String value;

    /**
     * The first argument is the label text, the second the initial value; starts editable.
     */
    public Field(String str, String str2) {
        super(str);
        this.value = str2;
        this.readOnly = false;
    }

    public String getValue() {
        return this.value;
    }
}
