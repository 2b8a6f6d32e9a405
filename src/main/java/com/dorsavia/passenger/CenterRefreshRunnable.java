package com.dorsavia.passenger;

import com.dorsavia.passenger.manager.FleetManager;

/**
 * Refresh the address under the map centre and the nearby drivers
 *
 */
class CenterRefreshRunnable implements Runnable {

    /**
     * The activity is held strongly until this runnable runs or is removed.
     */
    final MainActivity activity;

    CenterRefreshRunnable(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The centre's address is looked up first, then the nearby drivers, on whatever thread runs
     * this.
     */
    @Override
    public void run() {
        activity.reverseGeocodeCenter();
        FleetManager.getInstance(activity).refresh();
    }
}
