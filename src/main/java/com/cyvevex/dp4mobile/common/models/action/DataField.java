package com.cyvevex.dp4mobile.common.models.action;

/**
 * Class used to represent a data field.
 */
public class DataField {
    /**
     * Minimal length.
     */
    private int minLength;

    /**
     * Maximal length.
     */
    private int maxLength;

    /**
     * Boolean indicating if the field is required.
     */
    private boolean required;

    /**
     * Input type.
     */
    private int inputType;

    /**
     * Runtime data.
     */
    private int runtimeData;

    /**
     * A new field is optional, with input type 0 and -1 as the runtime data and both lengths; any
     * code reading these values has to treat -1 as not set.
     */
    public DataField() {
        inputType = 0;
        runtimeData = -1;
        required = false;
        minLength = -1;
        maxLength = -1;
    }

    public int getInputType() {
        return inputType;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getMinLength() {
        return minLength;
    }

    public int getRuntimeData() {
        return runtimeData;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public void setRuntimeData(int runtimeData) {
        this.runtimeData = runtimeData;
    }
}
