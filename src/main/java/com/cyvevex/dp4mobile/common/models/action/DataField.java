package com.cyvevex.dp4mobile.common.models.action;

/**
 * Class used to represent a data field.
 */
public class DataField {
    /**
     * Start index.
     */
    private int startIndex;

    /**
     * End index.
     */
    private int endIndex;

    /**
     * Boolean indicating if the field is required.
     */
    private boolean required;

    /**
     * Minimal length.
     */
    private int minLength;

    /**
     * Maximal length.
     */
    private int maxLength;

    /**
     * A new field is optional, with no minimum length and -1 as the maximum length and both
     * indices; any code reading these values has to treat -1 as not set.
     */
    public DataField() {
        minLength = 0;
        maxLength = -1;
        required = false;
        startIndex = -1;
        endIndex = -1;
    }

    public int getMinLength() {
        return minLength;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
