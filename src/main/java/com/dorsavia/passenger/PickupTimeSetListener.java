package com.dorsavia.passenger;

import android.view.View;

import com.cabmeapp.android.passenger.R;
import com.doomonafireball.betterpickers.timepicker.TimePickerDialogFragment;
import com.dorsavia.passenger.util.BookingScheduleHelper;
import com.dorsavia.passenger.model.NotificationMessage;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import utilslib.Log2;

/**
 * Applies the hour and minute picked in the time picker to the pickup time, within the window the
 * schedule allows.
 */
class PickupTimeSetListener implements TimePickerDialogFragment.TimePickerDialogHandler
{
    final ConfirmBookingActivity activity;

    PickupTimeSetListener(ConfirmBookingActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onDialogTimeSet(int reference, int hourOfDay, int minute)
    {
        final BookingScheduleHelper schedule = new BookingScheduleHelper(activity.getFleetParams());

        // step back one day before applying the new time
        if (!schedule.isLocked() && schedule.isAfterToday(activity.pickupTime))
        {
            // When the schedule is unlocked and the current pickup is on a later day, it is moved
            // back 24 h so the new time applies to the earlier day.
            activity.pickupTime -= TimeUnit.HOURS.toMillis(24);
        }

        // set new pickup time
        final Calendar newCal = Calendar.getInstance();
        newCal.setTimeInMillis(activity.pickupTime);
        newCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        newCal.set(Calendar.MINUTE, minute);

        // if we were not able to adjust it to be in day window, we move it just to day window
        long newPickup = newCal.getTimeInMillis();
        // For example, when the earliest allowed time is 10:00 and the user picks 09:00 on the
        // same day, the pickup moves to 09:00 on the next day.
        if (!schedule.isLocked() && newPickup < schedule.getEarliestAllowed())
        {
            newPickup += TimeUnit.HOURS.toMillis(24);
        }

        // Only a time inside the allowed window is stored; otherwise the time stays as it was and
        // an error is shown.
        if (schedule.isAllowed(newPickup))
        {
            // pickup time is properly constraint to what is allowed, use it!
            activity.pickupTime = newPickup;
            final String time = schedule.formatTime(activity, newPickup, true);
            activity.pickupTimeButton.setText(time);
            final String date = schedule.formatDate(activity, newPickup, true);
            activity.pickupDateButton.setText(date);

            // only allow to see date if not today
            if (schedule.isAfterToday(newPickup) && !schedule.isLocked())
            {
                activity.pickupDateButton.setVisibility(View.VISIBLE);
            }
            else if (!schedule.isLocked())
            {
                activity.pickupDateButton.setVisibility(View.GONE);
            }

            Log2.debug("new pickup time set: " + time);

            // request fare for new time and update the UI
            activity.requestQuote();
        }
        // Pickup time is outside of the allowed window. Show a detailed description.
        else if (newPickup < schedule.getEarliestAllowed())
        {
            Log2.debug("requested time before nearest allowed");
            final String timeString = schedule.formatTime(activity, schedule.getEarliestAllowed(), false);
            final String message = String.format(activity.getLocalizedString(R.string.booking_error_pickup_time_too_early_fmt), timeString);

            // -1 is passed where the other notifications pass a request id.
            AppController.getInstance().enqueueNotification(new NotificationMessage(
                    activity.getLocalizedString(R.string.dialog_error_title),
                    message,
                    true,
                    7000,
                    -1));
        }
        else
        {
            Log2.debug("requested time after furthest allowed");

            // plus if we are locked, we care which date it is if and only if current pickup date is not today
            String dateStr = "";
            // When locked, the date is always shown. Otherwise it is shown only if the pickup is
            // not today, since a bare time would be unclear.
            if (schedule.isLocked() || (!schedule.isLocked() && schedule.isAfterToday(newPickup)))
            {
                dateStr += schedule.formatDate(activity, schedule.getLatestAllowed(), false);
                dateStr += " ";
            }

            final String timeString = dateStr + schedule.formatTime(activity, schedule.getLatestAllowed(), false);
            final String message = String.format(activity.getLocalizedString(R.string.booking_error_pickup_date_too_ahead_body_fmt), timeString);

            AppController.getInstance().enqueueNotification(new NotificationMessage(
                    activity.getLocalizedString(R.string.dialog_error_title),
                    message,
                    true,
                    7000,
                    -1));
        }
    }
}
