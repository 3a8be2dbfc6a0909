/*
 * Stand-in for Google Play services (com.google.android.gms.location.ActivityTransition): the client
 * API of a program (Play services) that is not on this machine. One transition the caller asks to be
 * told about (an activity type entered); built only with the Builder, as the project does.
 */
package com.google.android.gms.location;

public class ActivityTransition {
    /**
     * Play services also defines ACTIVITY_TRANSITION_EXIT; this stub offers only ENTER.
     */
    public static final int ACTIVITY_TRANSITION_ENTER = 0;

    private final int activityType;
    private final int transitionType;

    ActivityTransition(int activityType, int transitionType) {
        this.activityType = activityType;
        this.transitionType = transitionType;
    }

    @Override
    public String toString() {
        return "ActivityTransition [activityType=" + DetectedActivity.typeName(activityType)
                + ", transitionType=" + transitionType + "]";
    }

    public static class Builder {
        private int activityType = -1;
        private int transitionType = -1;

        public Builder setActivityType(int activityType) {
            this.activityType = activityType;
            return this;
        }

        public Builder setActivityTransition(int transitionType) {
            this.transitionType = transitionType;
            return this;
        }

        public ActivityTransition build() {
            if (activityType == -1 || transitionType == -1) {
                throw new IllegalStateException("Activity type and transition type must be set");
            }
            return new ActivityTransition(activityType, transitionType);
        }
    }
}
