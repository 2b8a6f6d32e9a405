package com.dorsavia.passenger;

import android.widget.SeekBar;

/**
 * Passenger seek bar: the progress is an offset from the activity's minimum passenger count.
 */
class PassengerSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
    final ConfirmBookingActivity activity;

    PassengerSeekBarListener(ConfirmBookingActivity confirmBookingActivity)
    {
        this.activity = confirmBookingActivity;
    }

    /**
     * Only the release is handled, so a drag requests one quote rather than one per step.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {}

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        int advanceCount = seekBar.getProgress();
        // For example, a minimum of 1 and progress 3 give 4 passengers.
        int passengerCount = activity.minPassengers + advanceCount;
        // The label shows the absolute count, not the raw progress.
        activity.passengerCountText.setText(Integer.toString(passengerCount));

        // Set the passenger count on the booking request and adjust the default capacity of
        // the vehicles to fit the inputed passenger count.
        synchronized (activity.booking)
        {
            // The same booking lock is used by the luggage and load duration listeners.
            activity.booking.setPassengers(passengerCount);

        }
        // true selects the passenger case; the capacity is adjusted before the new quote is
        // requested.
        activity.adjustCapacityForVehicle(true);
        activity.requestQuote();
    }
}
