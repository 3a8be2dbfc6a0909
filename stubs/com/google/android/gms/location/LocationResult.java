/*
 * Stand-in for Google Play services (com.google.android.gms.location.LocationResult): the client
 * API of a program (Play services) that is not on this machine. Wraps the fixes that Android's
 * LocationManager delivered to the stand-in FusedLocationProviderClient in one call.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Only getLastLocation is here; Play services' LocationResult also offers getLocations.
 */
public final class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = new ArrayList<>(locations);
    }

    /** The newest fix, or null if there is none. */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
