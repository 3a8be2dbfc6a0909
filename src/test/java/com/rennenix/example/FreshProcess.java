/*
 * reset sets chosen static fields back by reflection to what a new process starts with, so one
 * test's scanners, reset flags, database helper and activity registrations never reach the next.
 * It has to run before the test starts its host.
 */
package com.rennenix.example;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

/**
 * Each test is a fresh app process: the static state that a new process would not have is cleared, as the
 * tests share one Robolectric sandbox (no adapter reset or scanner, no database helper, no activity
 * registrations left from the test before).
 */
public final class FreshProcess {
    private FreshProcess() {
    }

    public static void reset() {
        ReflectionHelpers.setStaticField(com.rennenix.service.scanner.TPSScanner.class, "tpsLib", null);
        ReflectionHelpers.setStaticField(com.rennenix.moride.service.ble.tps.TPSScanner.class, "tpsLib", null);
        ReflectionHelpers.setStaticField(com.rennenix.service.AndroidBluetoothDevice.class, "isResetting", false);
        ReflectionHelpers.setStaticField(com.rennenix.moride.service.ble.managers.BlueManager.class, "isResetting", false);
        // All four OpenHelperManager fields go back together, so the next helper request builds a
        // new helper from a count of zero with no closed flag.
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "helperClass", null);
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "helper", null);
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "wasClosed", false);
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "instanceCount", 0);
        // Both sets are emptied in place, since getStaticField hands back the sets the client
        // itself holds.
        for (String intents : new String[] {"transitionIntents", "activityIntents"}) {
            ReflectionHelpers.<Set<?>>getStaticField(com.google.android.gms.location.ActivityRecognitionClient.class, intents).clear();
        }
    }
}
