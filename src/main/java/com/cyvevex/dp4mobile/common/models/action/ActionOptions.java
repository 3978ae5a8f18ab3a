package com.cyvevex.dp4mobile.common.models.action;

import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;

/**
 * Class used to represent action options.
 */
public class ActionOptions {
    /**
     * Header.
     */
    private String header;

    /**
     * Footer.
     */
    private String footer;

    /**
     * Action.
     */
    private HttpRequest action;

    /**
     * Boolean indicating if the action is pending.
     */
    private boolean pending;

    /**
     * Boolean indicating if biometric authentication is enabled.
     */
    private boolean biometric;

    /**
     * Boolean indicating if the action is visible.
     */
    private boolean visible;

    /**
     * Boolean indicating if the action can be cancelled.
     */
    private boolean cancellable;

    /**
     * Boolean indicating if the action is locked.
     */
    private boolean locked;

    /**
     * Timeout to wait for response.
     */
    private int timeout;

    /**
     * Boolean indicating if the action is re-tryable
     */
    private boolean allowRetry;

    private boolean closable;

    /**
     * Defaults: visible, a 60-second timeout, retry allowed, not cancellable, closable, biometric,
     * locked or pending, and an empty request so getAction is non-null until setAction is called.
     */
    public ActionOptions() {
        this.visible = true;
        this.timeout = 60;
        this.cancellable = false;
        this.closable = false;
        this.biometric = false;
        this.locked = false;
        this.allowRetry = true;
        this.action = new HttpRequest();
        this.pending = false;
    }

    public HttpRequest getAction() {
        return action;
    }

    public String getFooter() {
        return footer;
    }

    public String getHeader() {
        return header;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isClosable() {
        return closable;
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isCancellable() {
        return cancellable;
    }

    public boolean isBiometric() {
        return biometric;
    }

    public boolean isAllowRetry() {
        return allowRetry;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Accepts null, which would undo the non-null default set by the constructor.
     */
    public void setAction(HttpRequest action) {
        this.action = action;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setClosable(boolean closable) {
        this.closable = closable;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
    }

    public void setBiometric(boolean biometric) {
        this.biometric = biometric;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setAllowRetry(boolean allowRetry) {
        this.allowRetry = allowRetry;
    }
}
