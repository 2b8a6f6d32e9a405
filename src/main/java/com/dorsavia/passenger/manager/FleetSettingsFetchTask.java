/*
 * Background AsyncTask that starts the fleet settings request with the manager's current
 * FleetParams. It passes itself to a FleetSettingsCallback, which reads this task's fleetManager
 * and onComplete fields when the reply arrives.
 */
package com.dorsavia.passenger.manager;

import android.os.AsyncTask;

import com.dorsavia.passenger.api.ApiClient;
import com.dorsavia.passenger.model.FleetParams;

import utilslib.Log2;

/**
 * Fleet Settings fetching task.
 */
class FleetSettingsFetchTask extends AsyncTask<Void, Void, Void> {

    final FleetManager fleetManager;
    /**
     * May be null; the callback runs it only after settings were applied successfully.
     */
    final Runnable onComplete;

    FleetSettingsFetchTask(FleetManager fleetManager, Runnable onComplete) {
        this.fleetManager = fleetManager;
        this.onComplete = onComplete;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Log2.info("Fetching fleet settings on background started");
        FleetParams fleetParams = fleetManager.getFleetParams();
        ApiClient.fetchFleetSettings(fleetParams, new FleetSettingsCallback(FleetSettingsFetchTask.this));

        return null;
    }
}
