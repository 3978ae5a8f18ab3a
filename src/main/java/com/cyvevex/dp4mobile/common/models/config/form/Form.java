/*
 * Holds the parts of one screen in five keyed tables (fields, labels, dynamics, buttons and
 * errors), plus an ordered element list, a hint and a background. Parts are created through the
 * add methods, where each put replaces any entry with the same key. They are read back through
 * getters that throw IllegalArgumentException for an unknown key instead of returning null. Two
 * forms combine through overwriteFrom, where the other form wins, or mergeMissing, where this form
 * wins. Both share the other form's entry objects rather than copying them, so later edits to a
 * shared entry show in both forms.
 */
package com.cyvevex.dp4mobile.common.models.config.form;

import java.util.Enumeration;
import java.util.Hashtable;

public class Form {
    private Hashtable<String, Button> buttons;
    private Hashtable<String, Dynamic> dynamics;
    private ElementList elements;
    private Hashtable<String, ErrorMessage> errors;
    private Hashtable<String, Field> fields;
    private Hint hint;
    private Hashtable<String, Label> labels;
    private String name;
    private String background;
    private Form parent;

    /**
     * The hint is always created, even with a null hintText, and no setter replaces it, so getHint
     * never returns null; every table starts empty and the background starts null.
     */
    public Form(String name, String hintText) {
        this.name = name;
        this.background = null;
        this.hint = new Hint(hintText);
        this.fields = new Hashtable();
        this.labels = new Hashtable();
        this.dynamics = new Hashtable();
        this.buttons = new Hashtable();
        this.errors = new Hashtable();
        this.elements = new ElementList();
    }

    public Form(String name) {
        this(name, null);
    }

    /**
     * Name and hint text are both null here; setName can supply the name later.
     */
    public Form() {
        this(null, null);
    }

    public String getBackground() {
        return this.background;
    }

    /**
     * A missing key throws IllegalArgumentException naming the key, and a null key makes the
     * Hashtable throw NullPointerException; the other getters below follow the same pattern.
     */
    public Button getButton(String key) {
        Button button = this.buttons.get(key);
        if (button != null) {
            return button;
        }
        throw new IllegalArgumentException("Button with key '" + key + "' not managed");
    }

    public Dynamic getDynamic(String key) {
        Dynamic dynamic = this.dynamics.get(key);
        if (dynamic != null) {
            return dynamic;
        }
        throw new IllegalArgumentException("Dynamic with key '" + key + "' not managed");
    }

    public ErrorMessage getError(String key) {
        ErrorMessage error = this.errors.get(key);
        if (error != null) {
            return error;
        }
        throw new IllegalArgumentException("Error with key '" + key + "' not managed");
    }

    /**
     * Example: if addField was never called with "pin", getField("pin") throws with the message
     * "Field with key 'pin' not managed".
     */
    public Field getField(String key) {
        Field field = this.fields.get(key);
        if (field != null) {
            return field;
        }
        throw new IllegalArgumentException("Field with key '" + key + "' not managed");
    }

    public Label getLabel(String key) {
        Label label = this.labels.get(key);
        if (label != null) {
            return label;
        }
        throw new IllegalArgumentException("Label with key '" + key + "' not managed");
    }

    public Hint getHint() {
        return this.hint;
    }

    /**
     * Nothing in this class adds to the list, so every entry comes from callers working on the
     * returned live object.
     */
    public ElementList getElements() {
        return this.elements;
    }

    public String getName() {
        return this.name;
    }

    /**
     * A second call with the same key replaces the earlier button; a null key throws
     * NullPointerException from the Hashtable.
     */
    public void addButton(String key, String text) {
        this.buttons.put(key, new Button(text));
    }

    /**
     * The entry gets a default TextStyle of its own, so it shares nothing with other dynamics.
     */
    public void addDynamic(String key) {
        this.dynamics.put(key, new Dynamic());
    }

    /**
     * Stores the given style object itself, not a copy, so later changes to that style show in
     * this dynamic.
     */
    public void addDynamicWithStyle(String key, TextStyle textStyle) {
        this.dynamics.put(key, new Dynamic(textStyle));
    }

    public void addError(String key, String text) {
        this.errors.put(key, new ErrorMessage(text));
    }

    /**
     * The hint argument belongs to the new Field and does not touch this form's Hint.
     */
    public void addField(String key, String text, String hint) {
        this.fields.put(key, new Field(text, hint));
    }

    public void addLabel(String key, String text) {
        this.labels.put(key, new Label(text));
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Links this form to the form whose list or flow holds it.
     */
    public void setParent(Form form) {
        this.parent = form;
    }

    /**
     * Only the first non-null background is kept; later calls are ignored.
     */
    public void setBackgroundIfUnset(String background) {
        // A null argument leaves the background null, so a later call can still set it.
        if (this.background == null) {
            this.background = background;
        }
    }

    /**
     * Entries from the other form replace same-key entries here. A null background there keeps
     * this background.
     */
    public void overwriteFrom(Form form) {
        // Example: here "a" and there "b" gives "b"; here "a" and there null keeps "a".
        if (form.background != null) {
            this.background = form.background;
        }
        copyEntries(form, true);
    }

    /**
     * Fills only gaps: existing background and keys win, and only absent ones are copied.
     */
    public void mergeMissing(Form form) {
        // Example: here null and there "b" gives "b"; here "a" keeps "a" whatever the other form
        // holds.
        if (form.background != null && this.background == null) {
            this.background = form.background;
        }
        copyEntries(form, false);
    }

    /**
     * With allow true every entry of the other form is written here, replacing same-key entries;
     * with false only keys absent here are added. Example: here has field "a" and the other form
     * has "a" and "b"; with allow false only "b" is copied. Values are shared references. Name,
     * parent, hint and the element list are left untouched.
     */
    private void copyEntries(Form form, boolean allow) {
        Enumeration<String> fieldKeys = form.fields.keys();
        while (fieldKeys.hasMoreElements()) {
            String key = fieldKeys.nextElement();
            if (allow || !this.fields.containsKey(key)) {
                this.fields.put(key, form.fields.get(key));
            }
        }
        Enumeration<String> labelKeys = form.labels.keys();
        while (labelKeys.hasMoreElements()) {
            String key = labelKeys.nextElement();
            if (allow || !this.labels.containsKey(key)) {
                this.labels.put(key, form.labels.get(key));
            }
        }
        Enumeration<String> dynamicKeys = form.dynamics.keys();
        while (dynamicKeys.hasMoreElements()) {
            String key = dynamicKeys.nextElement();
            if (allow || !this.dynamics.containsKey(key)) {
                this.dynamics.put(key, form.dynamics.get(key));
            }
        }
        Enumeration<String> buttonKeys = form.buttons.keys();
        while (buttonKeys.hasMoreElements()) {
            String key = buttonKeys.nextElement();
            if (allow || !this.buttons.containsKey(key)) {
                this.buttons.put(key, form.buttons.get(key));
            }
        }
        Enumeration<String> errorKeys = form.errors.keys();
        while (errorKeys.hasMoreElements()) {
            String key = errorKeys.nextElement();
            if (allow || !this.errors.containsKey(key)) {
                this.errors.put(key, form.errors.get(key));
            }
        }
    }
}
