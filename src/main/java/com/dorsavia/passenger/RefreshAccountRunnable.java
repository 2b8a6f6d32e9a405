package com.dorsavia.passenger;

import com.dorsavia.passenger.manager.FleetManager;

/**
 * Refresh the account and the fleet data
 *
 */
class RefreshAccountRunnable implements Runnable {

    final MainActivity activity;

    RefreshAccountRunnable(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The account is refreshed first, then the fleet data, on whatever thread runs this.
     */
    @Override
    public void run() {
        activity.reverseGeocodeCenter();
        FleetManager.getInstance(activity).refresh();
    }
}
