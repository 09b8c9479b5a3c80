/*
 * Stand-in for the Google Play services maps model class (not served in a form this code fits):
 * a latitude/longitude pair, as the trip route and the map markers use it.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
