/*
 * Dialog button listener that hides the soft keyboard for the confirm-booking activity's CVV
 * input, whichever button was pressed.
 */
package com.dorsavia.passenger;

import android.content.DialogInterface;

class HideKeyboardClickListener implements DialogInterface.OnClickListener {

    final ConfirmBookingActivity activity;

    HideKeyboardClickListener(final ConfirmBookingActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.hideKeyboard(activity.cvvInput);
    }
}
