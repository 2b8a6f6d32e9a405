/*
 * Stand-in for betterpickers' TimePickerDialogFragment
 * (com.doomonafireball.betterpickers.timepicker.TimePickerDialogFragment): the framework's
 * TimePickerDialog in a support DialogFragment, starting at the current time.
 */
package com.doomonafireball.betterpickers.timepicker;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Vector;

public class TimePickerDialogFragment extends DialogFragment {

    public interface TimePickerDialogHandler {
        /**
         * Called when the user sets a time.
         *
         * @param reference the builder's reference, -1 here
         */
        void onDialogTimeSet(int reference, int hourOfDay, int minute);
    }

    private int reference = -1;
    private Vector<TimePickerDialogHandler> handlers = new Vector<TimePickerDialogHandler>();

    public TimePickerDialogFragment() {
    }

    static TimePickerDialogFragment newInstance(int reference, Vector<TimePickerDialogHandler> handlers) {
        TimePickerDialogFragment fragment = new TimePickerDialogFragment();
        fragment.reference = reference;
        fragment.handlers = handlers;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar now = Calendar.getInstance();
        // This stub shows the framework's TimePickerDialog set to the current time, unlike
        // betterpickers, whose fragment shows its own keypad where the user types the time.
        return new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                for (TimePickerDialogHandler handler : handlers) {
                    handler.onDialogTimeSet(reference, hourOfDay, minute);
                }
            }
        }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
    }
}
