/*
 * Stand-in for Google Play services (com.google.android.gms.location.ActivityRecognition): the client
 * API of a program (Play services) that is not on this machine, which would recognise from the
 * phone's sensors what its user is doing. Here nothing is recognised; the host says what happens:
 *
 *   ActivityRecognition.deliverTransitionEvents(Context context, List<ActivityTransitionEvent> events)
 *     sends the events, as one ActivityTransitionResult, to every PendingIntent registered with
 *     requestActivityTransitionUpdates: PendingIntent.send(context, 0, intent) with an intent whose
 *     extras ActivityTransitionResult.hasResult / extractResult read. Returns how many PendingIntents
 *     it was sent to. Example: deliverTransitionEvents(app, Collections.singletonList(
 *       new ActivityTransitionEvent(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER,
 *       SystemClock.elapsedRealtimeNanos()))).
 *   ActivityRecognition.deliverDetectedActivities(Context context, List<DetectedActivity> activities)
 *     the same for requestActivityUpdates, as one ActivityRecognitionResult (the most probable
 *     activity is the one with the highest confidence).
 *
 * The PendingIntents are broadcasts, so under Robolectric the receivers run when the main looper
 * runs. A PendingIntent that was cancelled is dropped.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class ActivityRecognition {
    private ActivityRecognition() {
    }

    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient(context);
    }

    /** Sends the transition events to every PendingIntent registered for transitions; returns how many. */
    public static int deliverTransitionEvents(Context context, List<ActivityTransitionEvent> events) {
        ActivityTransitionResult result = new ActivityTransitionResult(events);
        int sent = 0;
        for (PendingIntent pendingIntent : ActivityRecognitionClient.transitionIntents()) {
            Intent intent = new Intent();
            result.writeTo(intent);
            if (send(context, pendingIntent, intent)) {
                sent++;
            }
        }
        return sent;
    }

    /** Sends the activities to every PendingIntent registered for activity updates; returns how many. */
    public static int deliverDetectedActivities(Context context, List<DetectedActivity> activities) {
        ActivityRecognitionResult result = new ActivityRecognitionResult(activities);
        int sent = 0;
        for (PendingIntent pendingIntent : ActivityRecognitionClient.activityIntents()) {
            Intent intent = new Intent();
            result.writeTo(intent);
            if (send(context, pendingIntent, intent)) {
                sent++;
            }
        }
        return sent;
    }

    private static boolean send(Context context, PendingIntent pendingIntent, Intent intent) {
        try {
            pendingIntent.send(context, 0, intent);
            return true;
        } catch (PendingIntent.CanceledException e) {
            ActivityRecognitionClient.drop(pendingIntent);
            return false;
        }
    }
}
