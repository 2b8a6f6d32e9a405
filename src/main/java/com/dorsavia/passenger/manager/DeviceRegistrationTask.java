package com.dorsavia.passenger.manager;

import android.os.AsyncTask;

/**
 * Runs the push registration of DeviceManager off the UI thread.
 */
class DeviceRegistrationTask extends AsyncTask<Void, Void, Void> {
    final DeviceManager deviceManager;

    DeviceRegistrationTask(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Runs on the AsyncTask worker thread, because register blocks.
        deviceManager.register();
        return null;
    }
}
