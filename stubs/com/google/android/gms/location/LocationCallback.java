/*
 * Stand-in for Google Play services (com.google.android.gms.location.LocationCallback): the client
 * API of a program (Play services) that is not on this machine. The project subclasses it; the
 * stand-in FusedLocationProviderClient calls onLocationResult with each fix that Android's
 * LocationManager delivers.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    /**
     * Play services also has onLocationAvailability, absent here.
     */
    public void onLocationResult(LocationResult result) {
    }
}
