package com.dorsavia.passenger;

import java.util.concurrent.TimeUnit;

import utilslib.Log2;

/**
 * Refreshes the pickup display about once a minute while the activity keeps posting it.
 */
class PeriodicRefreshRunnable implements Runnable
{
    final ConfirmBookingActivity activity;

    PeriodicRefreshRunnable(ConfirmBookingActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        Log2.debug("");

        // we clear any previous timers
        activity.getHandler().removeCallbacks(this);

        // The display is refreshed only when the fleet pickup offset is above 5.
        if (activity.getFleetParams().getPickupTimeOffsetMinutes() > 5)
        {
            activity.updatePickupDisplay();
        }

        // and next timer
        activity.getHandler().postDelayed(this, TimeUnit.MINUTES.toMillis(1) - 10);
    }
}
