/*
 * Stand-in for Google Play services (com.google.android.gms.tasks.Tasks): the client API of a
 * program (Play services) that is not on this machine. Makes the already-completed Tasks that the
 * other stand-ins (location, activity recognition) hand back to the project.
 */
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {
    }

    /** A task that has succeeded with the given result. */
    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    /** A task that has failed with the given exception. */
    public static <TResult> Task<TResult> forException(Exception e) {
        return new Task<>(null, e);
    }
}
