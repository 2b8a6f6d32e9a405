package com.dorsavia.passenger;

import com.doomonafireball.betterpickers.timepicker.TimePickerDialogFragment;

import java.util.Locale;

import utilslib.Log2;

/**
 * Applies the two fields picked for the load duration to the booking and asks for a new
 * quote.
 */
class LoadDurationSetListener implements TimePickerDialogFragment.TimePickerDialogHandler
{
    final ConfirmBookingActivity activity;

    LoadDurationSetListener(ConfirmBookingActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onDialogTimeSet(int reference, int minutes, int seconds)
    {
        // The two picked fields are kept as one number of seconds (first * 60 + second), which the
        // activity shows back as mm:ss. For example, 1 and 30 are kept as 90 and shown as "01:30".
        final int duration = minutes * 60 + seconds;

        // Locked on the booking because the luggage and passenger listeners change it under the
        // same lock.
        synchronized (activity.booking)
        {
            activity.booking.setLoadDuration(duration);
        }
        activity.loadDurationButton.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));

        Log2.debug("new load duration set: " + duration);

        // The quote is requested last, once the booking holds the new duration and the button
        // shows it.
        activity.requestQuote();
    }
}
