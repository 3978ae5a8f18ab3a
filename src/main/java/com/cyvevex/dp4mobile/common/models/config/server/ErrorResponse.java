package com.cyvevex.dp4mobile.common.models.config.server;

/**
 * Holds the key names used to read an activation reply, plus the server time key inherited from
 * ServerTime.
 */
public class ErrorResponse extends ServerTime {
    private String xfadKey;
    private String retCodeKey;
    private String messageKey;

    /**
     * Defaults are key names, not values; setters replace them when a reply uses different keys.
     */
    public ErrorResponse() {
        xfadKey = "xfad";
        retCodeKey = "retCode";
        messageKey = "message";
    }

    public String getMessageKey() {
        return messageKey;
    }

    public String getRetCodeKey() {
        return retCodeKey;
    }

    public String getXfadKey() {
        return xfadKey;
    }

    public void setMessageKey(String key) {
        messageKey = key;
    }

    public void setRetCodeKey(String key) {
        retCodeKey = key;
    }

    public void setXfadKey(String key) {
        xfadKey = key;
    }
}
