/*
 * Stand-in for the Google Maps Android API, which no package registry here serves. A map renderer
 * is not rebuilt: the map keeps its markers and camera calls and draws nothing.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    /**
     * Stored as given; the Maps API clamps latitude to ±90 and wraps longitude into [-180, 180).
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
