package com.dorsavia.passenger;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.FleetParams;
import com.dorsavia.passenger.model.Place;

/**
 * Set up the map once it is ready
 *
 */
class MapReadyListener implements OnMapReadyCallback {

    /**
     * The activity that owns the map; the map listeners reach it through this.
     */
    final MainActivity activity;

    MapReadyListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Registers the map listeners, then moves the camera to the last pickup place (or the fleet's
     * default location), or to the tracked booking.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        utilslib.Log2.debug("map ready");
        // Kept on the activity for other code; mapReady is set only after the setup below.
        activity.googleMap = map;

        // Needs location permission granted, otherwise the Maps API throws a SecurityException.
        map.setMyLocationEnabled(true);
        // The built-in button is turned off while the location dot stays.
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.setOnCameraChangeListener(new CameraChangeListener(this));
        map.setOnMyLocationChangeListener(new LocationUpdateListener(this));
        map.setOnMarkerClickListener(new MarkerClickListener(this));

        // Set only after the listeners are in place, so code checking it sees a fully set-up map.
        activity.mapReady = true;

        // A tracked booking takes priority and skips both the start position and the marker
        // refresh.
        if (activity.trackedBooking != null) {
            activity.updateCameraForBooking(activity.trackedBooking);
        } else {
            LatLng start = null;
            Place last = UserAccountManager.getInstance(activity).getLastLocation();
            // A saved place without coordinates falls through to the fleet default.
            if (last != null && last.hasLocation()) {
                start = last.getLocation().toLatLng();
            } else {
                FleetParams fleetParams = activity.getFleetParams();
                if (fleetParams != null && fleetParams.hasDefaultLocation()) {
                    start = new LatLng(fleetParams.getDefaultLatitude(), fleetParams.getDefaultLongitude());
                }
            }

            // With neither source, the camera keeps the map's initial position.
            if (start != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 15));
            }
            activity.refreshMarkers(null);
        }
    }
}
