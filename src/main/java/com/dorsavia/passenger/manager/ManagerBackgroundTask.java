package com.dorsavia.passenger.manager;

import android.os.AsyncTask;

/**
 * Background task for FleetManager.
 */
class ManagerBackgroundTask extends AsyncTask<Void, Void, Void> {
    final FleetManager fleetManager;
    final FleetResultListener listener;

    ManagerBackgroundTask(FleetManager fleetManager, FleetResultListener listener) {
        this.fleetManager = fleetManager;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Runs on the AsyncTask worker thread, so refreshFleet and whatever it calls must not
        // touch views directly.
        fleetManager.refreshFleet(listener);
        return null;
    }
}
