/*
 * Stand-in for the Google Maps Android API, which no package registry here serves. A map renderer
 * is not rebuilt: the map keeps its markers and camera calls and draws nothing.
 */
package com.google.android.gms.maps;

public class UiSettings {
    boolean myLocationButtonEnabled = true;
    boolean zoomControlsEnabled;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
