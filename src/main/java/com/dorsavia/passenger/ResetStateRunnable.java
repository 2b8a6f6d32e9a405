package com.dorsavia.passenger;

/**
 * Posted to enable the booking buttons again later, on the thread that runs it.
 */
class ResetStateRunnable implements Runnable
{
    final ConfirmBookingActivity activity;

    ResetStateRunnable(ConfirmBookingActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.setBookingButtonsEnabled(true);
    }
}
