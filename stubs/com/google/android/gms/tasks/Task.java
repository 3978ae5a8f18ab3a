package com.google.android.gms.tasks;

/**
 * Stands in for com.google.android.gms.tasks.Task (Play services tasks), which cannot be had in
 * this build: only the members that the code calls. A stand-in task is complete and successful
 * from the start, holding the result it was made with.
 */
public class Task<TResult> {
    private final TResult result;

    Task(TResult result) {
        this.result = result;
    }

    /**
     * Tells whether the task completed successfully; always true here.
     */
    public boolean isSuccessful() {
        return true;
    }

    /**
     * Returns the task's result.
     */
    public TResult getResult() {
        return result;
    }

    /**
     * Calls the listener with this task, which is already complete, and returns this task.
     */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
