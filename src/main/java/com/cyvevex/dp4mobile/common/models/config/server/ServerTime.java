/*
 * Stores the reply key read for the server time, defaulting to serverTime; ErrorResponse extends
 * it and inherits both the key and its setter.
 */
package com.cyvevex.dp4mobile.common.models.config.server;

public class ServerTime {
    private String serverTimeKey;

    public ServerTime() {
        serverTimeKey = "serverTime";
    }

    public String getServerTimeKey() {
        return serverTimeKey;
    }

    public void setServerTimeKey(String key) {
        serverTimeKey = key;
    }
}
