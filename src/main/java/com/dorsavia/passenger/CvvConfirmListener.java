package com.dorsavia.passenger;

import android.content.DialogInterface;

/**
 * Confirms the CVV entered in the dialog: the value is kept on the activity and the keyboard is
 * hidden.
 */
class CvvConfirmListener implements DialogInterface.OnClickListener {

    final ConfirmBookingActivity activity;

    CvvConfirmListener(final ConfirmBookingActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only trimmed here, not checked, so an empty field stores an empty value.
        activity.setCvvValue(activity.cvvInput.getText().toString().trim());
        activity.hideKeyboard(activity.cvvInput);
    }
}
