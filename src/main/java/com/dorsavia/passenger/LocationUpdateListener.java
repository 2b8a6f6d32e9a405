package com.dorsavia.passenger;

import android.location.Location;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.dorsavia.passenger.event.LocationEvent;

import de.greenrobot.event.EventBus;

/**
 * Handle changes in location
 *
 */
class LocationUpdateListener implements GoogleMap.OnMyLocationChangeListener {

    /**
     * Back-reference used to reach the activity's map, last location and tracking state.
     */
    final MapReadyListener owner;

    LocationUpdateListener(MapReadyListener owner) {
        this.owner = owner;
    }

    /**
     * Called with each location fix; a null location is ignored entirely, so lastLocation keeps
     * its previous value.
     */
    @Override
    public void onMyLocationChange(Location location) {
        if (location != null) {
            // If it's not tracking and haven't received a location,
            // move the camera to the new location
            if (owner.activity.lastLocation == null
                    && owner.activity.state != MainActivity.STATE.TRACKING) {
                utilslib.Log2.info("first location update --> moving map to the received location");
                LatLng target = new LatLng(location.getLatitude(),
                        location.getLongitude());
                owner.activity.googleMap.animateCamera(CameraUpdateFactory
                        .newLatLng(target));
            }
            // Must be set after the check above, otherwise the first-fix camera move would never
            // run.
            owner.activity.lastLocation = location;
            // let others know the new location
            EventBus.getDefault().post(new LocationEvent(location));
        }
    }
}
