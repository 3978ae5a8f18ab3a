package com.cyvevex.dp4mobile.common.models.config.form;

/**
 * A text element with no behaviour beyond TextBase.
 */
public class Button2 extends TextBase {
    public Button2(String str) {
        super(str);
    }
}
