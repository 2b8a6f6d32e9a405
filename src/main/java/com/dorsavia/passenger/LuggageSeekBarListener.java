package com.dorsavia.passenger;

import android.widget.SeekBar;

/**
 * Luggage seek bar: the progress is an offset from the activity's minimum luggage count.
 */
class LuggageSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
    final ConfirmBookingActivity activity;

    LuggageSeekBarListener(ConfirmBookingActivity confirmBookingActivity)
    {
        this.activity = confirmBookingActivity;
    }


    /**
     * Progress during the drag is ignored; the count is read only once the thumb is released.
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
        // Only reacts when the user releases the thumb, so one quote is requested per drag instead
        // of one per step.
        int advanceCount = seekBar.getProgress();
        // For example, a minimum of 1 and progress 2 give a luggage count of 3.
        int luggageCount = advanceCount + activity.minLuggage;
        // The label shows the absolute count, the minimum plus the offset, not the raw progress.
        activity.luggageCountText.setText(Integer.toString(luggageCount));

        // Set the luggage count on the booking request and adjust the default capacity of
        // the vehicles to fit the inputed luggage count.
        synchronized (activity.booking)
        {
            // The same booking lock is used by the passenger and load duration listeners.
            activity.booking.setLuggage(luggageCount);
        }
        // false selects the luggage case; the quote is requested only after the capacity has been
        // adjusted.
        activity.adjustCapacityForVehicle(false);
        activity.requestQuote();
    }
}
