package com.cyvevex.dp4mobile.common.models.config.screen;

import com.cyvevex.dp4mobile.common.models.config.form.Form;

/**
 * A screen of the configuration: a Form with a name and a hint text, filled by the profile's View.
 */
public class Screen extends Form {

    public Screen() {
        super();
    }

    /**
     * Name and hint go to Form; the no-argument constructor leaves both to Form.
     */
    public Screen(String name, String hint) {
        super(name, hint);
    }
}
