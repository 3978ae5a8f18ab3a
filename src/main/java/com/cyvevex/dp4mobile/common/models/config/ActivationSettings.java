/*
 * Gathers a whole profile's configuration into one object: each screen or section is created in
 * its field initializer and reached only through a getter. There are no setters for the sections,
 * so no getter returns null and the sections are configured by mutating what the getters return.
 */
package com.cyvevex.dp4mobile.common.models.config;

import com.cyvevex.dp4mobile.common.models.action.ApplicationList;
import com.cyvevex.dp4mobile.common.models.activation.ActivationFlow;
import com.cyvevex.dp4mobile.common.models.config.eula.EulaPage;
import com.cyvevex.dp4mobile.common.models.config.instancelist.InstanceListScreen;
import com.cyvevex.dp4mobile.common.models.config.notification.NotificationScreen;
import com.cyvevex.dp4mobile.common.models.config.rootdetection.RootDetectionScreen;
import com.cyvevex.dp4mobile.common.models.config.server.ServerResponse;
import com.cyvevex.dp4mobile.common.models.config.settings.SettingsScreen;

public class ActivationSettings {

    /**
     * locale, name and icon have setters only; nothing here reads them.
     */
    private String locale = "";
    private String name = "";
    private String icon = "";
    /**
     * Every section is built once per instance, so two ActivationSettings objects never share a
     * section object.
     */
    private RootDetectionScreen rootDetection = new RootDetectionScreen();
    private EulaPage screenConfig = new EulaPage();
    private InstanceListScreen multiInstance = new InstanceListScreen();
    /**
     * Starts as a Form titled "Activation" with an empty items list and all its flags false.
     */
    private ActivationFlow activationFlow = new ActivationFlow();
    private ApplicationList applicationList = new ApplicationList();
    private NotificationScreen notifications = new NotificationScreen();
    private SettingsScreen settings = new SettingsScreen();
    /**
     * Written out in full because its class shares the simple name ActivationSettings with this
     * one, so an import would clash.
     */
    private com.cyvevex.dp4mobile.common.models.config.activation.ActivationSettings general = new com.cyvevex.dp4mobile.common.models.config.activation.ActivationSettings();
    private ServerResponse backwardCompatibility = new ServerResponse();

    public ActivationFlow getActivationFlow() {
        return activationFlow;
    }

    public ApplicationList getApplicationList() {
        return applicationList;
    }

    public ServerResponse getBackwardCompatibility() {
        return backwardCompatibility;
    }

    public EulaPage getScreenConfig() {
        return screenConfig;
    }

    /**
     * Returns the config.activation ActivationSettings, not an instance of this class.
     */
    public com.cyvevex.dp4mobile.common.models.config.activation.ActivationSettings getGeneral() {
        return general;
    }

    public InstanceListScreen getMultiInstance() {
        return multiInstance;
    }

    public NotificationScreen getNotifications() {
        return notifications;
    }

    public RootDetectionScreen getRootDetection() {
        return rootDetection;
    }

    public SettingsScreen getSettings() {
        return settings;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setName(String name) {
        this.name = name;
    }
}
