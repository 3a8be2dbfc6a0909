/*
 * Stand-in for Google Play services (com.google.android.gms.location.ActivityTransitionRequest): the
 * client API of a program (Play services) that is not on this machine. Holds the transitions the
 * caller asked for. The stand-in does not filter by them: ActivityRecognition.deliverTransitionEvents
 * sends the host's events to every registered PendingIntent as they are.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class ActivityTransitionRequest {
    private final List<ActivityTransition> transitions;

    public ActivityTransitionRequest(List<ActivityTransition> transitions) {
        if (transitions == null || transitions.isEmpty()) {
            throw new IllegalArgumentException("transitions can't be null or empty");
        }
        this.transitions = new ArrayList<>(transitions);
    }

    @Override
    public String toString() {
        return "ActivityTransitionRequest " + transitions;
    }
}
