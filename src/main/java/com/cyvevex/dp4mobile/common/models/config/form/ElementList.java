/*
 * Keeps labels in insertion order; getElements returns the live list, so changes made through it
 * show here.
 */
package com.cyvevex.dp4mobile.common.models.config.form;

import java.util.ArrayList;
import java.util.List;

public class ElementList {
    List<Label> elements = new ArrayList();

    public void addElement(Label label) {
        this.elements.add(label);
    }

    public List<Label> getElements() {
        return this.elements;
    }
}
