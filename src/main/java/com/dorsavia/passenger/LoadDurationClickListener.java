package com.dorsavia.passenger;

import android.view.View;

import com.cabmeapp.android.passenger.R;
import com.doomonafireball.betterpickers.timepicker.TimePickerBuilder;

/**
 * Opens the time picker for the load duration; the chosen time is handed to a
 * LoadDurationSetListener bound to this activity.
 */
class LoadDurationClickListener implements View.OnClickListener
{
    final ConfirmBookingActivity activity;

    LoadDurationClickListener(ConfirmBookingActivity activity)
    {
        this.activity = activity;
    }


    /**
     * Each click builds a new picker and handler. The picked time is applied only when the dialog
     * reports it, and a new quote follows.
     */
    @Override
    public void onClick(View view)
    {
        // The support fragment manager is required because the picker is shown as a dialog
        // fragment.
        new TimePickerBuilder()
                .setFragmentManager(activity.getSupportFragmentManager())
                .setStyleResId(R.style.MyCustomBetterPickerTheme)
                .addTimePickerDialogHandler(new LoadDurationSetListener(activity))
                .show();
    }
}
