/*
 * Stand-in for the Google Play services maps class (not served in a form this code fits): a move
 * of the map's camera onto a box.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    final LatLngBounds bounds;

    CameraUpdate(LatLngBounds bounds) {
        this.bounds = bounds;
    }
}
