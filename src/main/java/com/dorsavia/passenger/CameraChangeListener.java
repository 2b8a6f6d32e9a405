package com.dorsavia.passenger;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.dorsavia.passenger.event.CenterLocationEvent;

import de.greenrobot.event.EventBus;

/**
 * Check for changes in the camera position
 *
 */
class CameraChangeListener implements GoogleMap.OnCameraChangeListener {

    /**
     * Back-reference used to reach the activity's camera target, booking and state.
     */
    final MapReadyListener owner;

    CameraChangeListener(MapReadyListener owner) {
        this.owner = owner;
    }

    /**
     * Each camera move is cached, broadcast and used to refresh the booking view; the address is
     * only updated when not tracking.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // skip the change caused by an address search result, once
        if (owner.activity.addressSelected) {
            // Cleared here so that only the one change caused by a search result is ignored.
            owner.activity.addressSelected = false;
            utilslib.Log2.debug("camera position change skipped (search address result)");
        } else {
            if (cameraPosition == null || cameraPosition.target == null) {
                utilslib.Log2.error("Got an invalid cameraPosition");
            } else {
                // cache the target
                owner.activity.centerLocation = cameraPosition.target;
                // let others know of the target change
                EventBus.getDefault().post(new CenterLocationEvent(owner.activity.centerLocation));
                // Runs after centerLocation is cached so the booking view sees the new target.
                owner.activity.refreshMarkers(owner.activity.trackedBooking);
                // not while tracking
                if (owner.activity.state != MainActivity.STATE.TRACKING) {
                    owner.activity.scheduleCenterRefresh();
                }
            }
        }
    }
}
