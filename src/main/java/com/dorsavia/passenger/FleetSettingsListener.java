package com.dorsavia.passenger;

import android.text.TextUtils;

import com.dorsavia.passenger.model.FleetParams;

/**
 * Apply the fleet settings to the main view once they have been fetched
 *
 */
class FleetSettingsListener implements Runnable {

    final MainActivity activity;

    FleetSettingsListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The pin label and the ETA of the booking button depend on the fleet; the colours follow
     * the FLEET_SETTINGS_UPDATED event.
     */
    @Override
    public void run() {
        utilslib.Log2.debug("[MAIN ACTIVITY] Fleet settings received");
        FleetParams fleetParams = activity.getFleetParams();

        // An empty alternative label leaves the pin label's current text in place.
        if (!TextUtils.isEmpty(fleetParams.getAlternativePickupPinLabel())) {
            activity.pickupPinLabel.setText(fleetParams.getAlternativePickupPinLabel());
        }
        // in drop-off mode the button keeps its own layout
        if (activity.state == MainActivity.STATE.PICKUP) {
            // The button layout is refreshed only in the PICKUP state, where it shows the
            // fleet-dependent ETA.
            activity.updateButtonLayout(false);
        }
    }
}
