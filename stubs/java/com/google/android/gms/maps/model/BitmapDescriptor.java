/*
 * Stand-in for the Google Play services maps model class (not served in a form this code fits):
 * the image of a marker, from a drawable resource.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
