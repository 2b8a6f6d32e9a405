/*
 * Runnable that, each time it runs, turns the activity's booking buttons back on through
 * setBookingButtonsEnabled(true).
 */
package com.dorsavia.passenger;

class EnableBookingButtonsRunnable implements Runnable
{
    final ConfirmBookingActivity activity;

    EnableBookingButtonsRunnable(ConfirmBookingActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.setBookingButtonsEnabled(true);
    }
}
