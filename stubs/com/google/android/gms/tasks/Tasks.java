package com.google.android.gms.tasks;

/**
 * Stands in for com.google.android.gms.tasks.Tasks (Play services tasks), which cannot be had in
 * this build: only the factory that the other stand-ins use.
 */
public final class Tasks {

    private Tasks() {
    }

    /**
     * Returns a task already completed with the given result.
     */
    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<TResult>(result);
    }
}
