/*
 * Rebuilds the fleet manager's vehicle types from a reply's "vehicle_types" array and reports the
 * outcome. On success, while holding vehicleTypesLock, it clears the stored types, adds each array
 * element through addVehicleType while counting the accepted ones, and then calls
 * finishVehicleTypesUpdate. An error reply only builds a localized notification and leaves the
 * stored types unchanged. Both outcomes go to the listener when one is set; otherwise a
 * FLEET_VEHICLE_TYPES_UPDATED event is posted.
 */
package com.dorsavia.passenger.manager;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.ResponseCallback;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.ResponseEvent;
import com.dorsavia.passenger.model.NotificationMessage;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;

import utilslib.Log2;

class VehicleTypesCallback extends ResponseCallback {

    final FleetManager fleetManager;
    final FleetResultListener listener;

    VehicleTypesCallback(FleetManager fleetManager, FleetResultListener listener) {
        super();
        this.fleetManager = fleetManager;
        this.listener = listener;
    }

    @Override
    protected void onResponse(ResponseEvent event) {
        int vehicleTypesCount = 0;
        NotificationMessage errorMessage = null;

        if (!event.hasError()) {
            synchronized (fleetManager.vehicleTypesLock) {
                // The clear happens before the array is checked, so a reply with a missing or
                // empty array leaves zero types, which the warning below reports.
                fleetManager.clearVehicleTypes();
                JSONArray vehicleTypesJson = event.body.optJSONArray("vehicle_types");
                if ((vehicleTypesJson != null) && (vehicleTypesJson.length() > 0)) {
                    Log2.info("fetched " + vehicleTypesJson + " vehicle types");
                    for (int i = 0; i < vehicleTypesJson.length(); i++) {
                        if (fleetManager.addVehicleType(vehicleTypesJson.optJSONObject(i))) {
                            vehicleTypesCount++;
                        }
                    }
                } else {
                    vehicleTypesCount = 0;
                }
                // Runs whether or not any type was added, still inside the lock, and before the
                // passenger and luggage maxima are read for the log.
                fleetManager.finishVehicleTypesUpdate();
                Log2.info("Received " + vehicleTypesCount + " vehicleTypes, " +
                        "maxPassengerCount = " + fleetManager.getMaxPassengers() +
                        ", maxLuggageCount = " + fleetManager.getMaxLuggage());
            }

            if (fleetManager.getVehicleTypeCount() < 1) {
                Log2.warn("no vehicle types available");
            }

        } else if (event.hasError()) {
            String errorBody = event.getErrorMessage(AppController.getInstance().getLocalizedString(R.string.msg_unknown_error_body));
            // Only this branch sets errorMessage, and that decides the success flag passed to the
            // listener.
            errorMessage = new NotificationMessage(null, errorBody, true, 3500, event.requestId);
        }

        // send updates notifications
        if (listener != null) {
            // A successful reply that yields zero vehicle types is still reported as success with
            // a null message.
            listener.onResult(errorMessage == null, errorMessage);

        } else {
            // The event is posted after error replies too, and the error message built above is
            // not shown on this path.
            EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.FLEET_VEHICLE_TYPES_UPDATED));
        }
    }

}
