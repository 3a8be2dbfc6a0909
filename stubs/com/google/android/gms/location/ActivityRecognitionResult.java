/*
 * Stand-in for Google Play services (com.google.android.gms.location.ActivityRecognitionResult): the
 * client API of a program (Play services) that is not on this machine. The detected activities
 * carried by an intent. ActivityRecognition.deliverDetectedActivities writes them into the extras of
 * the intent it sends to each PendingIntent registered for activity updates (as plain arrays of types
 * and confidences); hasResult and extractResult read them back from there.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult {
    private static final String EXTRA_TYPES = "com.google.android.gms.location.recognition.TYPES";
    private static final String EXTRA_CONFIDENCES = "com.google.android.gms.location.recognition.CONFIDENCES";

    private final List<DetectedActivity> activities;

    /**
     * Play services' class has public constructors that also take the time of detection; this one
     * takes only the list, so a result here carries no time.
     */
    ActivityRecognitionResult(List<DetectedActivity> activities) {
        if (activities == null || activities.isEmpty()) {
            throw new IllegalArgumentException("activities can't be null or empty");
        }
        this.activities = new ArrayList<>(activities);
    }

    /** The activity with the highest confidence (the first of equals). */
    public DetectedActivity getMostProbableActivity() {
        DetectedActivity best = activities.get(0);
        for (DetectedActivity activity : activities) {
            if (activity.getConfidence() > best.getConfidence()) {
                best = activity;
            }
        }
        return best;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_TYPES);
    }

    /** The activities the intent carries, or null if it carries none. */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        int[] types = intent.getIntArrayExtra(EXTRA_TYPES);
        int[] confidences = intent.getIntArrayExtra(EXTRA_CONFIDENCES);
        List<DetectedActivity> activities = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            activities.add(new DetectedActivity(types[i], confidences[i]));
        }
        return new ActivityRecognitionResult(activities);
    }

    /** Writes the activities into the intent's extras, where extractResult finds them. */
    void writeTo(Intent intent) {
        int[] types = new int[activities.size()];
        int[] confidences = new int[activities.size()];
        for (int i = 0; i < activities.size(); i++) {
            types[i] = activities.get(i).getType();
            confidences[i] = activities.get(i).getConfidence();
        }
        intent.putExtra(EXTRA_TYPES, types);
        intent.putExtra(EXTRA_CONFIDENCES, confidences);
    }
}
