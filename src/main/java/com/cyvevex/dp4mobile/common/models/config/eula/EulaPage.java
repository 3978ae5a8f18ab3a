/*
 * Popup for the license agreement, built by passing false and "EULA" to Popup and adding Accept
 * and Decline buttons; the agreement file name starts as eula.txt and can be replaced.
 */
package com.cyvevex.dp4mobile.common.models.config.eula;

import com.cyvevex.dp4mobile.common.models.config.form.Popup;
import com.cyvevex.dp4mobile.common.models.config.form.TextStyle;

public class EulaPage extends Popup {
    private String fileName;
    private TextStyle buttons2;

    public EulaPage() {
        super(false, "EULA");
        fileName = "eula.txt";
        buttons2 = new TextStyle();
        addButton("Accept", "Accept");
        addButton("Decline", "Decline");
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Returns the buttons2 TextStyle, not the buttons added in the constructor.
     */
    public TextStyle getButtons() {
        return buttons2;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
