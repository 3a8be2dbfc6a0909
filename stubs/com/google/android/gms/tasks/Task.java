/*
 * Stand-in for Google Play services (com.google.android.gms.tasks.Task): the client API of a program
 * (Play services) that is not on this machine. Here a Task is already complete when it is handed
 * out, holding either its result or the exception it failed with; a listener added to it runs at
 * once, on the caller's thread. Only the members the project calls are here.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** Runs the listener at once if the task succeeded. */
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        // Play services would run the listener later on the main thread, not inside this call.
        if (exception == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    /** Runs the listener at once if the task failed. */
    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) {
            listener.onFailure(exception);
        }
        return this;
    }
}
