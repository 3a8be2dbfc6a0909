/*
 * Stand-in for Google Play services (com.google.android.gms.location.ActivityTransitionResult): the
 * client API of a program (Play services) that is not on this machine. The transition events carried
 * by an intent. ActivityRecognition.deliverTransitionEvents writes them into the extras of the
 * intent it sends to each registered PendingIntent (as plain arrays of types, transitions and times);
 * hasResult and extractResult read them back from there.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ActivityTransitionResult {
    private static final String EXTRA_ACTIVITY_TYPES = "com.google.android.gms.location.transition.ACTIVITY_TYPES";
    private static final String EXTRA_TRANSITION_TYPES = "com.google.android.gms.location.transition.TRANSITION_TYPES";
    private static final String EXTRA_TIMES = "com.google.android.gms.location.transition.ELAPSED_REALTIME_NANOS";

    private final List<ActivityTransitionEvent> events;

    /**
     * Public in Play services; here it is package-private, so only code in this package builds
     * results.
     */
    ActivityTransitionResult(List<ActivityTransitionEvent> events) {
        this.events = new ArrayList<>(events);
    }

    public List<ActivityTransitionEvent> getTransitionEvents() {
        return events;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_ACTIVITY_TYPES);
    }

    /** The events the intent carries, or null if it carries none. */
    public static ActivityTransitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        int[] activityTypes = intent.getIntArrayExtra(EXTRA_ACTIVITY_TYPES);
        int[] transitionTypes = intent.getIntArrayExtra(EXTRA_TRANSITION_TYPES);
        long[] times = intent.getLongArrayExtra(EXTRA_TIMES);
        List<ActivityTransitionEvent> events = new ArrayList<>();
        for (int i = 0; i < activityTypes.length; i++) {
            events.add(new ActivityTransitionEvent(activityTypes[i], transitionTypes[i], times[i]));
        }
        return new ActivityTransitionResult(events);
    }

    /** Writes the events into the intent's extras, where extractResult finds them. */
    void writeTo(Intent intent) {
        int[] activityTypes = new int[events.size()];
        int[] transitionTypes = new int[events.size()];
        long[] times = new long[events.size()];
        for (int i = 0; i < events.size(); i++) {
            ActivityTransitionEvent event = events.get(i);
            activityTypes[i] = event.getActivityType();
            transitionTypes[i] = event.getTransitionType();
            times[i] = event.getElapsedRealtimeNanos();
        }
        intent.putExtra(EXTRA_ACTIVITY_TYPES, activityTypes);
        intent.putExtra(EXTRA_TRANSITION_TYPES, transitionTypes);
        intent.putExtra(EXTRA_TIMES, times);
    }
}
