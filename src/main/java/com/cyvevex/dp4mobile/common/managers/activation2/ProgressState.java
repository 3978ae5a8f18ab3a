package com.cyvevex.dp4mobile.common.managers.activation2;

/**
 * State of the background work that a flow waits on: a task that fails publishes it here before
 * it reports its error.
 */
public final class ProgressState {

    /**
     * True while the work that the screen waits on is running.
     */
    public static volatile boolean inProgress;

    /**
     * True once a task has failed.
     */
    public static volatile boolean errorOccurred;

    /**
     * Only static flags live here, so no instance is ever made.
     */
    private ProgressState() {
    }
}
