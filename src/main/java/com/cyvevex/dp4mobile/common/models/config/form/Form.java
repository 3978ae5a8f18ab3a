package com.cyvevex.dp4mobile.common.models.config.form;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Named UI form whose elements are looked up by key in per-type tables; title starts null.
 */
public class Form {
    private Hashtable<String, Button> buttons;
    private Hashtable<String, Dynamic> dynamics;
    private ElementList elements;
    private Hashtable<String, ErrorMessage> errors;
    private Hashtable<String, Field> fields;
    private Hint hint;
    private Hashtable<String, Label> labels;
    private String name;
    private String title;
    private Form parent;

    public Form(String str, String str2) {
        this.name = str;
        this.title = null;
        // The hint always exists, even when its text is null.
        this.hint = new Hint(str2);
        this.fields = new Hashtable();
        this.labels = new Hashtable();
        this.dynamics = new Hashtable();
        this.buttons = new Hashtable();
        this.errors = new Hashtable();
        this.elements = new ElementList();
    }

    public Form(String str) {
        this(str, null);
    }

    public Form() {
        this(null, null);
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * An unknown key throws instead of returning null. A null key makes Hashtable throw
     * NullPointerException.
     */
    public Button getButton(String str) {
        Object obj = this.buttons.get(str);
        if (obj != null) {
            return (Button) obj;
        }
        throw new IllegalArgumentException("Button with key '" + str + "' not managed");
    }

    public Dynamic getDynamic(String str) {
        Object obj = this.dynamics.get(str);
        if (obj != null) {
            return (Dynamic) obj;
        }
        throw new IllegalArgumentException("Dynamic with key '" + str + "' not managed");
    }

    public ErrorMessage getError(String str) {
        Object obj = this.errors.get(str);
        if (obj != null) {
            return (ErrorMessage) obj;
        }
        throw new IllegalArgumentException("Error with key '" + str + "' not managed");
    }

    public Field getField(String str) {
        Object obj = this.fields.get(str);
        if (obj != null) {
            return (Field) obj;
        }
        throw new IllegalArgumentException("Field with key '" + str + "' not managed");
    }

    public Label getLabel(String str) {
        Object obj = this.labels.get(str);
        if (obj != null) {
            return (Label) obj;
        }
        throw new IllegalArgumentException("Label with key '" + str + "' not managed");
    }

    public Hint getHint() {
        return this.hint;
    }

    public ElementList getElements() {
        return this.elements;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Adding with an existing key replaces the earlier entry; Hashtable rejects a null key or
     * value.
     */
    public void addButton(String str, String str2) {
        this.buttons.put(str, new Button(str2));
    }

    public void addDynamic(String str) {
        this.dynamics.put(str, new Dynamic());
    }

    public void addDynamicWithStyle(String str, TextStyle textStyle) {
        this.dynamics.put(str, new Dynamic(textStyle));
    }

    public void addError(String str, String str2) {
        this.errors.put(str, new ErrorMessage(str2));
    }

    public void addField(String str, String str2, String str3) {
        this.fields.put(str, new Field(str2, str3));
    }

    public void addLabel(String str, String str2) {
        this.labels.put(str, new Label(str2));
    }

    public void setName(String str) {
        this.name = str;
    }

    /**
     * Links this form to the form whose list or flow holds it.
     */
    public void setParent(Form form) {
        this.parent = form;
    }

    /**
     * Only the first non-null title is kept; later calls are ignored.
     */
    public void setTitleIfUnset(String str) {
        if (this.title == null) {
            this.title = str;
        }
    }

    /**
     * Entries from the other form replace same-key entries here. A null title there keeps this
     * title.
     */
    public void overwriteFrom(Form form) {
        if (form.title != null) {
            this.title = form.title;
        }
        copyEntries(form, true);
    }

    /**
     * Fills only gaps: existing title and keys win, and only absent ones are copied.
     */
    public void mergeMissing(Form form) {
        if (form.title != null && this.title == null) {
            this.title = form.title;
        }
        copyEntries(form, false);
    }

    /**
     * When allow is true, same-key entries are replaced. When false, only absent keys are added.
     * Entries are shared by reference, not copied, and hint and elements are not copied.
     */
    private void copyEntries(Form form, boolean allow) {
        Enumeration<String> keys = form.fields.keys();
        while (keys.hasMoreElements()) {
            String string = keys.nextElement();
            if (allow || !this.fields.containsKey(string)) {
                this.fields.put(string, form.fields.get(string));
            }
        }
        Enumeration<String> keys2 = form.labels.keys();
        while (keys2.hasMoreElements()) {
            String string2 = keys2.nextElement();
            if (allow || !this.labels.containsKey(string2)) {
                this.labels.put(string2, form.labels.get(string2));
            }
        }
        Enumeration<String> keys3 = form.dynamics.keys();
        while (keys3.hasMoreElements()) {
            String string3 = keys3.nextElement();
            if (allow || !this.dynamics.containsKey(string3)) {
                this.dynamics.put(string3, form.dynamics.get(string3));
            }
        }
        Enumeration<String> keys4 = form.buttons.keys();
        while (keys4.hasMoreElements()) {
            String string4 = keys4.nextElement();
            if (allow || !this.buttons.containsKey(string4)) {
                this.buttons.put(string4, form.buttons.get(string4));
            }
        }
        Enumeration<String> keys5 = form.errors.keys();
        while (keys5.hasMoreElements()) {
            String string5 = keys5.nextElement();
            if (allow || !this.errors.containsKey(string5)) {
                this.errors.put(string5, form.errors.get(string5));
            }
        }
    }
}
