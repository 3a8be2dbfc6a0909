/*
 * Stand-in for Google Play services (com.google.android.gms.location.ActivityRecognitionClient): the
 * client API of a program (Play services) that is not on this machine, which would watch the phone's
 * sensors. Here the client only keeps the PendingIntents registered with it (shared by all clients,
 * as the registrations live in Play services and not in the client); ActivityRecognition's
 * deliverTransitionEvents / deliverDetectedActivities send the host's results to them. Every call
 * succeeds at once.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ActivityRecognitionClient {
    private static final Object lock = new Object();
    private static final Set<PendingIntent> transitionIntents = new LinkedHashSet<>();
    private static final Set<PendingIntent> activityIntents = new LinkedHashSet<>();

    ActivityRecognitionClient(Context context) {
    }

    /** Keeps the PendingIntent for the transition events the host delivers. */
    public Task<Void> requestActivityTransitionUpdates(ActivityTransitionRequest request, PendingIntent pendingIntent) {
        synchronized (lock) {
            transitionIntents.add(pendingIntent);
        }
        // Play services can fail this task, for one when the activity-recognition permission is
        // missing; here no permission is checked and the task has always already succeeded.
        return Tasks.forResult(null);
    }

    /** Keeps the PendingIntent for the detected activities the host delivers; the interval is not used. */
    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent pendingIntent) {
        synchronized (lock) {
            activityIntents.add(pendingIntent);
        }
        return Tasks.forResult(null);
    }

    /** Drops the PendingIntent from activity updates. */
    public Task<Void> removeActivityUpdates(PendingIntent pendingIntent) {
        synchronized (lock) {
            activityIntents.remove(pendingIntent);
        }
        return Tasks.forResult(null);
    }

    /** Drops the PendingIntent from transition updates. */
    public Task<Void> removeActivityTransitionUpdates(PendingIntent pendingIntent) {
        synchronized (lock) {
            transitionIntents.remove(pendingIntent);
        }
        return Tasks.forResult(null);
    }

    static List<PendingIntent> transitionIntents() {
        synchronized (lock) {
            return new ArrayList<>(transitionIntents);
        }
    }

    static List<PendingIntent> activityIntents() {
        synchronized (lock) {
            return new ArrayList<>(activityIntents);
        }
    }

    /** Forgets a PendingIntent that was cancelled. */
    static void drop(PendingIntent pendingIntent) {
        synchronized (lock) {
            activityIntents.remove(pendingIntent);
            transitionIntents.remove(pendingIntent);
        }
    }
}
