/*
 * Stand-in for Google Play services (com.google.android.gms.location.LocationServices): the client
 * API of a program (Play services) that is not on this machine. Hands out the stand-in
 * FusedLocationProviderClient, which takes its fixes from Android's own LocationManager (GPS).
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
