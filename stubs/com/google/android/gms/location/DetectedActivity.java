/*
 * Stand-in for Google Play services (com.google.android.gms.location.DetectedActivity): the client
 * API of a program (Play services) that is not on this machine, which would guess from the phone's
 * sensors what its user is doing. Here an activity is only what the host delivers through
 * ActivityRecognition.deliverDetectedActivities: a type and a confidence (0..100).
 */
package com.google.android.gms.location;

public class DetectedActivity {
    public static final int IN_VEHICLE = 0;
    /**
     * Play services defines further types, such as STILL and WALKING; here other values still
     * work, but typeName prints them as bare numbers.
     */
    public static final int ON_BICYCLE = 1;

    private final int type;
    private final int confidence;

    public DetectedActivity(int activityType, int confidence) {
        this.type = activityType;
        this.confidence = confidence;
    }

    public int getType() {
        return type;
    }

    public int getConfidence() {
        return confidence;
    }

    static String typeName(int type) {
        switch (type) {
            case IN_VEHICLE:
                return "IN_VEHICLE";
            case ON_BICYCLE:
                return "ON_BICYCLE";
            default:
                return Integer.toString(type);
        }
    }

    /** "DetectedActivity [type=IN_VEHICLE, confidence=80]"; the caller strips the frame. */
    @Override
    public String toString() {
        return "DetectedActivity [type=" + typeName(type) + ", confidence=" + confidence + "]";
    }
}
