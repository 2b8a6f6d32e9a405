/*
 * Handles taps on map markers by consuming them: returning true tells the map the click is
 * handled, so its default marker behaviour does not run.
 */
package com.dorsavia.passenger;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Marker on the map is clicked
 *
 */
class MarkerClickListener implements GoogleMap.OnMarkerClickListener {

    final MapReadyListener owner;

    MarkerClickListener(MapReadyListener owner) {
        this.owner = owner;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return true; // consumed
    }
}
