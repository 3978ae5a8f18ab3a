/*
 * Builds the Yes/No form that asks whether to enable the application, passing null for both Form
 * constructor arguments.
 */
package com.cyvevex.dp4mobile.common.models.config.activation;

import com.cyvevex.dp4mobile.common.models.config.form.Form;

public class EnableScreen extends Form {

    public EnableScreen() {
        super(null, null);
        addLabel("EnableMessage", "Do you want to enable your DIGIPASS+ application?");
        addButton("OK", "Yes");
        addButton("Cancel", "No");
    }
}
