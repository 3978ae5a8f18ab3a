package com.cyvevex.dp4mobile.common.models.action;

import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;

/**
 * Class used to represent action options.
 */
public class ActionOptions {
    /**
     * Response pattern.
     */
    private String responsePattern;

    /**
     * Host code pattern.
     */
    private String hostCodePattern;

    /**
     * Validation request.
     */
    private HttpRequest action;

    /**
     * Boolean indicating if a response pattern is given.
     */
    private boolean responsePatternSet;

    /**
     * Boolean indicating if a host code pattern is given.
     */
    private boolean hostCodePatternSet;

    /**
     * Boolean indicating if the output is displayed.
     */
    private boolean displayed;

    /**
     * Boolean indicating if the serial number is displayed.
     */
    private boolean displaySerialNumber;

    /**
     * Boolean indicating if a validation request is given.
     */
    private boolean actionSet;

    /**
     * Timeout to wait for response.
     */
    private int timeout;

    /**
     * Boolean indicating if the output is centered
     */
    private boolean centered;

    private boolean internalValidation;

    /**
     * Defaults: displayed, a 60-second timeout, centered, no serial number, internal validation,
     * host code pattern, request or response pattern, and an empty request so getAction is non-null
     * until setAction is called.
     */
    public ActionOptions() {
        this.displayed = true;
        this.timeout = 60;
        this.displaySerialNumber = false;
        this.internalValidation = false;
        this.hostCodePatternSet = false;
        this.actionSet = false;
        this.centered = true;
        this.action = new HttpRequest();
        this.responsePatternSet = false;
    }

    public HttpRequest getAction() {
        return action;
    }

    public String getHostCodePattern() {
        return hostCodePattern;
    }

    public String getResponsePattern() {
        return responsePattern;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isActionSet() {
        return actionSet;
    }

    public boolean isInternalValidation() {
        return internalValidation;
    }

    public boolean isResponsePatternSet() {
        return responsePatternSet;
    }

    public boolean isDisplayed() {
        return displayed;
    }

    public boolean isDisplaySerialNumber() {
        return displaySerialNumber;
    }

    public boolean isHostCodePatternSet() {
        return hostCodePatternSet;
    }

    public boolean isCentered() {
        return centered;
    }

    public void setActionSet(boolean actionSet) {
        this.actionSet = actionSet;
    }

    /**
     * Accepts null, which would undo the non-null default set by the constructor.
     */
    public void setAction(HttpRequest action) {
        this.action = action;
    }

    public void setHostCodePattern(String hostCodePattern) {
        this.hostCodePattern = hostCodePattern;
    }

    public void setInternalValidation(boolean internalValidation) {
        this.internalValidation = internalValidation;
    }

    public void setResponsePatternSet(boolean responsePatternSet) {
        this.responsePatternSet = responsePatternSet;
    }

    public void setResponsePattern(String responsePattern) {
        this.responsePattern = responsePattern;
    }

    public void setDisplayed(boolean displayed) {
        this.displayed = displayed;
    }

    public void setDisplaySerialNumber(boolean displaySerialNumber) {
        this.displaySerialNumber = displaySerialNumber;
    }

    public void setHostCodePatternSet(boolean hostCodePatternSet) {
        this.hostCodePatternSet = hostCodePatternSet;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }
}
