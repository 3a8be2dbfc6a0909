/*
 * Stand-in for Google Play services (com.google.android.gms.tasks.OnFailureListener): the client
 * API of a program (Play services) that is not on this machine. The listener a Task calls with the
 * exception it failed with; the stand-in Task calls it at once when it is added.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
