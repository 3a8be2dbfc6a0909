/*
 * Stand-in for Google Play services (com.google.android.gms.location.FusedLocationProviderClient):
 * the client API of a program (Play services) that is not on this machine, which would fuse GPS,
 * network and sensors. Instead each request is handed on to Android's own LocationManager of the
 * application context, on GPS_PROVIDER, with the request's interval as the minimum time between
 * fixes and no minimum distance. Each fix the LocationManager delivers is passed to the caller's
 * LocationCallback as a LocationResult of that one fix, on the Looper the caller gave (the main
 * looper if none). Under Robolectric a fix set with ShadowLocationManager.simulateLocation on the
 * application's LocationManager therefore reaches the callback once that looper runs; fixes closer
 * together (by elapsed realtime) than the request's interval are dropped by the LocationManager.
 * If the LocationManager refuses the request (a SecurityException, for one), the returned Task
 * fails with that exception and nothing is registered.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    /** The LocationManager listener standing for each registered callback (shared by all clients). */
    private static final Map<LocationCallback, LocationListener> listeners = new IdentityHashMap<>();

    private final Context context;

    FusedLocationProviderClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Asks the GPS provider for fixes every request interval and forwards them to the callback. A
     * callback that is already registered is registered anew with this request.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        LocationManager lm = locationManager();
        synchronized (listeners) {
            LocationListener old = listeners.remove(callback);
            if (old != null) {
                lm.removeUpdates(old);
            }
            try {
                // Only the GPS provider and the request's interval are used; the request's other
                // settings, such as its priority, are never read, unlike Play services, which
                // honours them.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, listener,
                        looper != null ? looper : Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                return Tasks.forException(e);
            }
            listeners.put(callback, listener);
        }
        return Tasks.forResult(null);
    }

    /** Stops the fixes for this callback; a callback that is not registered is ignored. */
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) {
            locationManager().removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
