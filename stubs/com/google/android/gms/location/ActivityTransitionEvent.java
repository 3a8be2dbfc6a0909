/*
 * Stand-in for Google Play services (com.google.android.gms.location.ActivityTransitionEvent): the
 * client API of a program (Play services) that is not on this machine. One transition event; the
 * host makes them and delivers them through ActivityRecognition.deliverTransitionEvents.
 */
package com.google.android.gms.location;

public class ActivityTransitionEvent {
    private final int activityType;
    private final int transitionType;
    private final long elapsedRealtimeNanos;

    public ActivityTransitionEvent(int activityType, int transitionType, long elapsedRealtimeNanos) {
        this.activityType = activityType;
        this.transitionType = transitionType;
        this.elapsedRealtimeNanos = elapsedRealtimeNanos;
    }

    public int getActivityType() {
        return activityType;
    }

    /**
     * Public in Play services; here only code in this package can call this getter and the time
     * getter below.
     */
    int getTransitionType() {
        return transitionType;
    }

    long getElapsedRealtimeNanos() {
        return elapsedRealtimeNanos;
    }

    @Override
    public String toString() {
        return "ActivityTransitionEvent [activityType=" + DetectedActivity.typeName(activityType)
                + ", transitionType=" + transitionType + ", elapsedRealtimeNanos=" + elapsedRealtimeNanos + "]";
    }
}
