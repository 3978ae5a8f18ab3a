package com.cyvevex.dp4mobile.common.models.config.screen;

import com.cyvevex.dp4mobile.common.models.config.form.Popup;

/**
 * A screen listing entries (instances, notifications), shown or hidden like a Popup.
 */
public class ListScreen extends Popup {

    /**
     * Both constructors only pass their arguments on to Popup.
     */
    public ListScreen(boolean visible) {
        super(visible);
    }

    public ListScreen(boolean visible, String name, String hint) {
        super(visible, name, hint);
    }
}
