package com.dorsavia.passenger.manager;

import android.os.AsyncTask;

/**
 * Background task that fetches the vehicle types for FleetManager.
 */
class VehicleTypesFetchTask extends AsyncTask<Void, Void, Void> {
    final FleetManager fleetManager;
    final FleetResultListener listener;

    VehicleTypesFetchTask(FleetManager fleetManager, FleetResultListener listener) {
        this.fleetManager = fleetManager;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Runs on the AsyncTask worker thread, so fetchVehicleTypes and whatever it calls must not
        // touch views directly.
        fleetManager.fetchVehicleTypes(listener);
        // Returns nothing to onPostExecute, which is not overridden. Any result reaches callers
        // only through the listener handed to fetchVehicleTypes.
        return null;
    }
}
