package com.google.android.gms.tasks;

/**
 * Stands in for com.google.android.gms.tasks.OnCompleteListener (Play services tasks), which
 * cannot be had in this build: called when a task completes.
 */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
