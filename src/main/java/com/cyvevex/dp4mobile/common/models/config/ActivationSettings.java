package com.cyvevex.dp4mobile.common.models.config;

import com.cyvevex.dp4mobile.common.models.action.ApplicationList;
import com.cyvevex.dp4mobile.common.models.activation.ActivationFlow;
import com.cyvevex.dp4mobile.common.models.config.eula.EulaPage;
import com.cyvevex.dp4mobile.common.models.config.instancelist.InstanceListScreen;
import com.cyvevex.dp4mobile.common.models.config.notification.NotificationScreen;
import com.cyvevex.dp4mobile.common.models.config.rootdetection.RootDetectionScreen;
import com.cyvevex.dp4mobile.common.models.config.server.ServerResponse;
import com.cyvevex.dp4mobile.common.models.config.settings.SettingsScreen;

/**
 * Each section starts as a non-null default, so its getter never returns null unless a section is
 * replaced elsewhere.
 */
public class ActivationSettings {

    /**
     * identifier, authorizationCode and activationCode have setters only; nothing here reads them.
     */
    private String identifier = "";
    private String authorizationCode = "";
    private String activationCode = "";
    private RootDetectionScreen deviceConfig = new RootDetectionScreen();
    private EulaPage screenConfig = new EulaPage();
    private InstanceListScreen keyConfig = new InstanceListScreen();
    private ActivationFlow activationFlow = new ActivationFlow();
    private ApplicationList messageConfig = new ApplicationList();
    private NotificationScreen pinConfig = new NotificationScreen();
    private SettingsScreen options = new SettingsScreen();
    private com.cyvevex.dp4mobile.common.models.config.activation.ActivationSettings authConfig = new com.cyvevex.dp4mobile.common.models.config.activation.ActivationSettings();
    private ServerResponse textConfig = new ServerResponse();

    public ActivationFlow getActivationFlow() {
        return activationFlow;
    }

    public ApplicationList getMessageConfig() {
        return messageConfig;
    }

    public ServerResponse getTextConfig() {
        return textConfig;
    }

    public EulaPage getScreenConfig() {
        return screenConfig;
    }

    public com.cyvevex.dp4mobile.common.models.config.activation.ActivationSettings getAuthConfig() {
        return authConfig;
    }

    public InstanceListScreen getKeyConfig() {
        return keyConfig;
    }

    public NotificationScreen getPinConfig() {
        return pinConfig;
    }

    public RootDetectionScreen getDeviceConfig() {
        return deviceConfig;
    }

    public SettingsScreen getOptions() {
        return options;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }
}
