/*
 * Stand-in for the Google Play services maps model class (not served in a form this code fits):
 * where the map's camera points.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;

    public CameraPosition(LatLng target) {
        this.target = target;
    }
}
