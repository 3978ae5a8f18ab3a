package com.cyvevex.dp4mobile.common.models.action;

import com.cyvevex.dp4mobile.common.models.config.form.Form;

import java.util.ArrayList;
import java.util.List;

/**
 * Form used to represent the application list.
 */
public class ApplicationList extends Form {

    /**
     * Position of the transaction data signing action in the list.
     */
    private int transactionDataSigningIndex;

    /**
     * Identifier of the action to launch at startup.
     */
    private String launchAtStartup;

    /**
     * List of applications.
     */
    private List<Object> applications;

    /**
     * transactionDataSigningIndex starts at -1 to mean there is none yet, and the list starts empty
     * rather than null.
     */
    public ApplicationList() {
        super("Applications");

        transactionDataSigningIndex = -1;
        applications = new ArrayList<Object>();
    }

    /**
     * Returns the live list, so callers add or remove applications through it directly.
     */
    public List<Object> getApplications() {
        return applications;
    }

    public String getLaunchAtStartup() {
        return launchAtStartup;
    }

    public int getTransactionDataSigningIndex() {
        return transactionDataSigningIndex;
    }

    public void setLaunchAtStartup(String launchAtStartup) {
        this.launchAtStartup = launchAtStartup;
    }

    public void setTransactionDataSigningIndex(int transactionDataSigningIndex) {
        this.transactionDataSigningIndex = transactionDataSigningIndex;
    }
}
