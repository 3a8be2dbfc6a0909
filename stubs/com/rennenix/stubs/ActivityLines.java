/*
 * Events come from these script lines, not from sensors: each one reaches the registered
 * PendingIntents at once, where Play services would report only what it had detected.
 */
package com.rennenix.stubs;

import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.DetectedActivity;
import com.rennenix.example.CordovaHost;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Script lines that play what the activity-recognition stand-in would recognise (see the README):
 * {@code activity type=IN_VEHICLE|ON_BICYCLE|<int> transition=enter|exit} delivers one transition event and
 * {@code activity-detected type=.. confidence=..} one detected activity, to the PendingIntents the code registered.
 */
public final class ActivityLines {
    /** Play services' ActivityTransition.ACTIVITY_TRANSITION_EXIT (the project asks for enter only). */
    private static final int TRANSITION_EXIT = 1;

    private ActivityLines() {
    }

    public static void register() {
        CordovaHost.LINES.put("activity", (host, rest) -> {
            Map<String, String> a = args(rest);
            int type = type(a.getOrDefault("type", "IN_VEHICLE"));
            int transition = a.getOrDefault("transition", "enter").equals("exit") ? TRANSITION_EXIT
                    : ActivityTransition.ACTIVITY_TRANSITION_ENTER;
            int sent = ActivityRecognition.deliverTransitionEvents(RuntimeEnvironment.getApplication(),
                    Collections.singletonList(new ActivityTransitionEvent(type, transition, SystemClock.elapsedRealtimeNanos())));
            host.out.println("activity transition " + a.getOrDefault("type", "IN_VEHICLE") + " "
                    + a.getOrDefault("transition", "enter") + " sent to " + sent);
        });
        CordovaHost.LINES.put("activity-detected", (host, rest) -> {
            Map<String, String> a = args(rest);
            // Any integer is taken here, while Play services only gives confidences from 0 to 100.
            int confidence = Integer.parseInt(a.getOrDefault("confidence", "100"));
            int sent = ActivityRecognition.deliverDetectedActivities(RuntimeEnvironment.getApplication(),
                    Collections.singletonList(new DetectedActivity(type(a.getOrDefault("type", "IN_VEHICLE")), confidence)));
            host.out.println("activity detected " + a.getOrDefault("type", "IN_VEHICLE") + " " + confidence
                    + " sent to " + sent);
        });
    }

    private static int type(String name) {
        switch (name) {
            case "IN_VEHICLE":
                return DetectedActivity.IN_VEHICLE;
            case "ON_BICYCLE":
                return DetectedActivity.ON_BICYCLE;
            default:
                return Integer.decode(name);
        }
    }

    private static Map<String, String> args(String rest) {
        Map<String, String> a = new HashMap<>();
        for (String part : rest.trim().split("\\s+")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                a.put(part.substring(0, eq), part.substring(eq + 1));
            }
        }
        return a;
    }
}
