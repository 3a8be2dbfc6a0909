/*
 * Stand-in for Google Play services (com.google.android.gms.tasks.OnSuccessListener): the client
 * API of a program (Play services) that is not on this machine. The listener a Task calls with its
 * result; the stand-in Task calls it at once when it is added.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
