/*
 * Form behind the application update prompt: it registers labels for the update question and the
 * checking message, Yes and No buttons, and errors for optional, mandatory and unreachable update
 * checks. The two HttpRequest objects are created once with no setters, so callers configure them
 * through getUpdateDialog and getCheckDialog. updateAvailable and mandatory start false and change
 * only through their setters.
 */
package com.cyvevex.dp4mobile.common.models.config.activation;

import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.config.form.Form;

public class UpdateScreen extends Form {
    private HttpRequest updateDialog;
    private boolean updateAvailable;
    private HttpRequest checkDialog;
    /**
     * Independent of updateAvailable: nothing here links them, so mandatory can be true while
     * updateAvailable is false.
     */
    private boolean mandatory;

    public UpdateScreen() {
        updateDialog = new HttpRequest();
        updateAvailable = false;
        checkDialog = new HttpRequest();
        mandatory = false;
        addLabel("UpdateAvailable", "An update is available. Do you want to install it?");
        addLabel("CheckUpdateMessage", "Checking update, please wait...");
        addButton("Yes", "Yes");
        addButton("No", "No");
        addError("OptionalApplicationUpdateAvailable", "An update of the application is available.");
        addError("MandatoryApplicationUpdateAvailable", "A mandatory update of the application is available. Please install the update to access the application.");
        addError("CheckUpdateUnreachable", "The check for security updates have failed. Please make sure you have internet access.");
    }

    public HttpRequest getUpdateDialog() {
        return updateDialog;
    }

    public HttpRequest getCheckDialog() {
        return checkDialog;
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }
}
