package com.cyvevex.dp4mobile.common.models.action;

import com.cyvevex.dp4mobile.common.models.config.form.Form;

import java.util.ArrayList;
import java.util.List;

/**
 * Form used to represent the application list.
 */
public class ApplicationList extends Form {

    /**
     * Selected index.
     */
    private int selectedIndex;

    /**
     * Name.
     */
    private String name2;

    /**
     * List of applications.
     */
    private List<Object> applications;

    /**
     * selectedIndex starts at -1 to mean nothing is selected yet, and the list starts empty rather
     * than null.
     */
    public ApplicationList() {
        super("Applications");

        selectedIndex = -1;
        applications = new ArrayList<Object>();
    }

    /**
     * Returns the live list, so callers add or remove applications through it directly.
     */
    public List<Object> getApplications() {
        return applications;
    }

    public String getName2() {
        return name2;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
}
