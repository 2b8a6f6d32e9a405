package com.dorsavia.passenger;

import com.cabmeapp.android.passenger.R;
import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.dorsavia.passenger.model.NotificationMessage;
import com.dorsavia.passenger.util.BookingScheduleHelper;

import java.util.Calendar;

import utilslib.Log2;

/**
 * Moves the pickup to the date picked in the date picker, keeping its time of day, within the
 * window the schedule allows.
 */
class PickupDateListener implements CalendarDatePickerDialog.OnDateSetListener
{
    final ConfirmBookingActivity activity;

    PickupDateListener(ConfirmBookingActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onDateSet(CalendarDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth)
    {
        // The picker is closed, so the next click on the date button may open it again.
        activity.datePickerVisible = false;

        // Built on each pick from the current fleet parameters.
        final BookingScheduleHelper schedule = new BookingScheduleHelper(activity.getFleetParams());

        // Starts from the current pickup, so hour and minute are kept and only year, month and day
        // change.
        final Calendar newCal = Calendar.getInstance();
        newCal.setTimeInMillis(activity.pickupTime);
        newCal.set(Calendar.YEAR, year);
        // Calendar.MONTH counts from 0 (January is 0), so the picked month must use the same base.
        newCal.set(Calendar.MONTH, monthOfYear);
        // Calendar is lenient by default, so a day past the month's end rolls forward: 31 in a
        // 30-day month becomes the 1st of the next month.
        newCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        final long newPickup = newCal.getTimeInMillis();

        // Only a date inside the allowed window is stored; otherwise the pickup stays as it was
        // and an error is shown.
        if (schedule.isAllowed(newPickup))
        {
            activity.pickupTime = newPickup;
            activity.updatePickupDisplay();

            Log2.debug("new pickup date set: " + schedule.formatDate(activity, newPickup, true));

            // request fare for new date and update the UI
            activity.requestQuote();
        }
        else if (newPickup < schedule.getEarliestAllowed())
        {
            Log2.debug("requested date before nearest allowed");
            final String timeString = schedule.formatTime(activity, schedule.getEarliestAllowed(), false);
            final String message = String.format(activity.getLocalizedString(R.string.booking_error_pickup_time_too_early_fmt), timeString);

            showError(message);
        }
        else
        {
            Log2.debug("requested date after furthest allowed");
            // Too late: the message gives both the date and the time of the latest allowed pickup.
            final String timeString = schedule.formatDate(activity, schedule.getLatestAllowed(), false) + " "
                    + schedule.formatTime(activity, schedule.getLatestAllowed(), false);
            final String message = String.format(activity.getLocalizedString(R.string.booking_error_pickup_date_too_ahead_body_fmt), timeString);

            showError(message);
        }
    }

    /** Shows why the picked date was refused, as the time picker does. */
    private void showError(String message)
    {
        // Carries -1 because no request produced this notice.
        AppController.getInstance().enqueueNotification(new NotificationMessage(
                activity.getLocalizedString(R.string.dialog_error_title),
                message,
                true,
                7000,
                -1));
    }
}
