/*
 * Stand-in for the fused location client of Google Play services: the served client needs the
 * Google Play services app, which no machine here has. It answers from the platform
 * LocationManager.
 */
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
