/*
 * Stand-in for Google Play services Maps' CameraPosition (com.google.android.gms.maps.model.CameraPosition),
 * which is not served here: where the map camera looks (target) and how close (zoom).
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        // A null target is kept here; the library throws.
        this.target = target;
        this.zoom = zoom;
    }
}
