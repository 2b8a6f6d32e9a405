package com.dorsavia.passenger.manager;

import android.os.Handler;

import com.google.android.gms.maps.model.LatLng;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.ApiClient;

import utilslib.Log2;

/**
 * Nearby driver data fetching task.
 */
class NearbyDriversPoller implements Runnable {
    final FleetManager fleetManager;

    NearbyDriversPoller(FleetManager fleetManager) {
        this.fleetManager = fleetManager;
    }

    @Override
    public void run() {
        Handler handler = AppController.getInstance().getHandler();
        //No concurrent execution!
        synchronized (fleetManager.nearbyDriversLock) {
            // Drops any pending copy of this runnable so that each run leaves at most one
            // scheduled repeat.
            handler.removeCallbacks(NearbyDriversPoller.this);
            boolean loggedIn = UserAccountManager.getInstance(fleetManager.context).getState() == UserAccountManager.STATE.LOGGED_IN;
            //Ensure to be logged in!
            if (loggedIn) {
                LatLng mapCenter;
                //Quick reference to centre
                synchronized (fleetManager.mapCenterLock) {
                    mapCenter = fleetManager.mapCenter;
                }
                //Ensure we can locate driver!
                if (mapCenter != null && (mapCenter.latitude != 0 || mapCenter.longitude != 0)) {
                    //Query nearby drivers and notify fleetManager when its done. if it failed nothing happens
                    ApiClient.fetchNearbyDrivers(fleetManager.getFleetParams(), mapCenter, fleetManager.nearbyDriversCallback);
                } else {
                    Log2.warn("nearby driver request skipped, map center coordinates not available");
                }
                //Reschedule
                handler.postDelayed(NearbyDriversPoller.this, 10000L);
            }
        }
    }
}
