package com.cyvevex.dp4mobile.common.models.config.server;

/**
 * Stores the key name for the server time, defaulting to "serverTime".
 */
public class ServerTime {
    private String serverTime;

    public ServerTime() {
        serverTime = "serverTime";
    }

    public String getServerTime() {
        return serverTime;
    }

    public void setServerTimeKey(String s) {
        serverTime = s;
    }
}
