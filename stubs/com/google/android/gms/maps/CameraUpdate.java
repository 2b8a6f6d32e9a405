/*
 * Stand-in for Google Play services Maps' CameraUpdate (com.google.android.gms.maps.CameraUpdate),
 * which is not served here: a camera move, worked out against the map's current camera and size.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = null;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = null;
        this.padding = 0;
    }

    /**
     * @return the camera after this update, for a map of the given size in pixels
     */
    CameraPosition apply(CameraPosition current, int width, int height, float density) {
        if (bounds == null) {
            return new CameraPosition(target, zoom != null ? Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)) : current.zoom);
        }
        // spans of the box in world pixels at zoom 0
        double worldSize = Projection.TILE_SIZE * density;
        double west = Projection.worldX(bounds.southwest.longitude, worldSize);
        double east = Projection.worldX(bounds.northeast.longitude, worldSize);
        if (east < west) {
            east += worldSize;
        }
        double north = Projection.worldY(bounds.northeast.latitude, worldSize);
        double south = Projection.worldY(bounds.southwest.latitude, worldSize);
        LatLng centre = Projection.toLatLng((west + east) / 2, (north + south) / 2, worldSize);

        int innerWidth = width - 2 * padding;
        int innerHeight = height - 2 * padding;
        // The library throws IllegalStateException while the map has no size yet; this stub keeps
        // the current zoom instead.
        if (innerWidth <= 0 || innerHeight <= 0) {
            // map not laid out yet: only centre the box
            return new CameraPosition(centre, current.zoom);
        }
        double scale = Math.min(innerWidth / Math.max(east - west, 1e-9), innerHeight / Math.max(south - north, 1e-9));
        float fitZoom = (float) (Math.log(scale) / Math.log(2));
        return new CameraPosition(centre, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, fitZoom)));
    }
}
