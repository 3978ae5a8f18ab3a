package com.cyvevex.dp4mobile.common.models.config.activation;

/**
 * Defaults to 60 seconds and not verified.
 */
public class TimeoutSettings {
    private boolean verified;
    private int timeoutSeconds;

    public TimeoutSettings() {
        verified = false;
        timeoutSeconds = 60;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean visible) {
        verified = visible;
    }

    /**
     * Stored without validation, so zero or negative values are kept.
     */
    public void setTimeoutSeconds(int val) {
        timeoutSeconds = val;
    }
}
