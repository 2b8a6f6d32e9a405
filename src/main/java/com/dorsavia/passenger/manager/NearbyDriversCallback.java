/*
 * Turns a nearby-drivers reply into the fleet manager's driver state. For each parsed driver it
 * records its map position and stores an icon for that position in driverIcons, using the vehicle
 * subtype's icon or, failing that, a default blue cab droplet. It also tracks the available driver
 * with the smallest known arrival time. Afterwards it publishes the positions, that driver and the
 * update time together under nearbyDriversLock and posts DRIVER_INFO_AVAILABLE. Error replies
 * change nothing.
 */
package com.dorsavia.passenger.manager;

import android.support.v4.content.ContextCompat;

import com.cabmeapp.android.passenger.R;
import com.google.android.gms.maps.model.LatLng;
import com.dorsavia.passenger.api.ResponseCallback;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.ResponseEvent;
import com.dorsavia.passenger.model.Driver;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utilslib.Log2;

class NearbyDriversCallback extends ResponseCallback {
    final FleetManager fleetManager;

    NearbyDriversCallback(FleetManager fleetManager) {
        super();
        this.fleetManager = fleetManager;
    }

    @Override
    protected void onResponse(ResponseEvent event) {
        if (!event.hasError()) {
            // Stays null when the reply has no "drivers" array.
            List<LatLng> nearbyDriversLatLng = null;
            JSONArray driverArrayJson = event.body.optJSONArray("drivers");
            try {
                if (driverArrayJson != null) {
                    // toString(4) pretty-prints with an indent of four and can throw
                    // JSONException, which is only logged.
                    Log2.info("[FLEETMANAGER] : " + driverArrayJson.toString(4));
                }
            } catch (JSONException e) {
                Log2.error("[FLEETMANAGER] : Could not convert Json to string Nearby driver call", e);
            }
            // The length test is always true, so an empty array still takes this branch and
            // publishes an empty list with a null nearest driver.
            if ((driverArrayJson != null) && (driverArrayJson.length() >= 0)) {
                nearbyDriversLatLng = new ArrayList<>();
                //Save latlng information
                Driver soonestDriver = null;
                for (int i = 0; i < driverArrayJson.length(); i++) {
                    JSONObject driverJson = driverArrayJson.optJSONObject(i);
                    Driver driver = Driver.fromJson(driverJson);
                    try {
                        // The NullPointerException catch keeps this debug log from aborting the
                        // loop when the driver or its location is missing.
                        Log2.info("[mTrackingUpdateListener] driver #" + i + "  LatLng: " + driver.getLocation().toLatLng().toString() + " ETA=>" + driver.getTimeToArriveInMinutes());
                    } catch (NullPointerException e) {
                        Log2.error("[FLEETMANAGER] npe ", e);
                    }
                    if (driver != null) {
                        nearbyDriversLatLng.add(driver.getLocation().toLatLng());
                        try {
                            if (driver.hasVehicleType()) {

                                try {
                                    // Icons are keyed by position, so two drivers at the same
                                    // LatLng share one entry and the later driver overwrites the
                                    // earlier one. Any failure while looking up the subtype icon
                                    // falls back to the default droplet.
                                    fleetManager.driverIcons.put(driver.getLocation().toLatLng(), fleetManager.getFleetParams().getVehicleTypeIcon(driver.getVehicleType().getSubtype()));
                                } catch (Exception e) {
                                    Log2.error("[FLEETMANAGER] error trying to save the vehicleType Icons", e);
                                    fleetManager.driverIcons.put(driver.getLocation().toLatLng(), ContextCompat.getDrawable(fleetManager.context, R.drawable.map_droplet_with_cab_blue));

                                }


                            } else {
                                fleetManager.driverIcons.put(driver.getLocation().toLatLng(), ContextCompat.getDrawable(fleetManager.context, R.drawable.map_droplet_with_cab_blue));
                            }

                        } catch (Exception e) {
                            // This outer catch also covers a failure inside the fallback branches,
                            // such as the default drawable lookup.
                            Log2.error("[FLEETMANAGER] error during getting driverIcons", e);
                        }
                        // keep the available driver with the smallest arrival time
                        if ((driver.hasTimeToArriveInMinutes()) &&
                                (driver.hasStatus()) &&
                                (driver.getStatus().equals("available"))) {
                            // The large starting value makes the first qualifying driver win.
                            // Example: available drivers with ETAs 7, -1 and 4 give 7 first, then
                            // -1 is skipped by the -1 test, then 4 replaces 7. The status must
                            // equal "available" exactly.
                            int smallestETA = 999999;
                            if (soonestDriver != null && soonestDriver.hasTimeToArriveInMinutes()) {
                                smallestETA = soonestDriver.getTimeToArriveInMinutes();
                            }
                            // The strict comparison means a tie keeps the earlier driver.
                            if (smallestETA > driver.getTimeToArriveInMinutes() && (driver.getTimeToArriveInMinutes() != -1)) {
                                soonestDriver = driver;
                                Log2.info("[mTrackingUpdateListener] found a driver with an arrival time:" + driver.getTimeToArriveInMinutes());
                            }

                        }
                    }
                }

                // set up binding
                synchronized (fleetManager.nearbyDriversLock) {
                    // The list, the nearest driver and the timestamp are swapped together, so
                    // readers locking nearbyDriversLock see a consistent set.
                    fleetManager.nearestDriver = soonestDriver;
                    fleetManager.nearbyDrivers = nearbyDriversLatLng;
                    // Milliseconds since the epoch, stamped only when a drivers array was present.
                    fleetManager.lastUpdateTime = System.currentTimeMillis();
                }
                // Posted after the lock is released, so subscribers can take nearbyDriversLock
                // without waiting on this thread.
                EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.DRIVER_INFO_AVAILABLE));

            } else {
                // Without a drivers array only the nearest driver is cleared, outside the lock;
                // the position list and the update time keep their previous values.
                fleetManager.nearestDriver = null;
            }
        }
    }
}
