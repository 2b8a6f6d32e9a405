/*
 * Stand-in for Google Play services Maps' Marker (com.google.android.gms.maps.model.Marker),
 * which is not served here: a marker the map holds.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }
}
