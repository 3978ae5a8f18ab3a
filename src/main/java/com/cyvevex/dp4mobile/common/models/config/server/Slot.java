package com.cyvevex.dp4mobile.common.models.config.server;

/**
 * Minimum and maximum input length of the challenge or of one data field, as the profile's
 * BackwardCompatibility section gives them; both are 0 until set.
 */
public class Slot {
    private int min;
    private int max;

    public Slot() {
    }

    public Slot(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    /**
     * Setters are named by length while getters are not. Neither checks its range, so min may
     * exceed max.
     */
    public void setMinLength(int min) {
        this.min = min;
    }

    public void setMaxLength(int max) {
        this.max = max;
    }
}
