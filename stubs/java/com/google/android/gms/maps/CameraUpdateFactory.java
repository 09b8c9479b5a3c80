/*
 * Stand-in for the Google Play services maps class (not served in a form this code fits). The plain
 * drawing of the map stand-in has no margin, so the padding is not kept.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds);
    }
}
