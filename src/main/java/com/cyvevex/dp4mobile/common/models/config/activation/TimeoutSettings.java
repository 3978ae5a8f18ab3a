/*
 * Pairs an enabled flag with a timeout in seconds; the setters store values unchecked, so zero or
 * negative seconds are kept as given.
 */
package com.cyvevex.dp4mobile.common.models.config.activation;

/**
 * The profile's GlobalPassword: defaults to 60 seconds and not enabled.
 */
public class TimeoutSettings {
    private boolean enabled;
    private int timeoutSeconds;

    public TimeoutSettings() {
        enabled = false;
        timeoutSeconds = 60;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Despite the parameter name, this only sets the enabled flag.
     */
    public void setEnabled(boolean globalPassword) {
        enabled = globalPassword;
    }

    public void setTimeoutSeconds(int seconds) {
        timeoutSeconds = seconds;
    }
}
