/*
 * Stand-in for Google Play services (com.google.android.gms.location.LocationRequest): the client
 * API of a program (Play services) that is not on this machine. Only holds what the caller set; the
 * stand-in FusedLocationProviderClient passes the interval on to Android's LocationManager. The
 * priority is kept but not acted on: the stand-in always asks the GPS provider.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3600000;
    long fastestInterval = 600000;
    int priority = PRIORITY_HIGH_ACCURACY;

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
