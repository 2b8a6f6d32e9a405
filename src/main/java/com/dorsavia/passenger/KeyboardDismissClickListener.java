/*
 * Dialog button handler that calls activity.hideKeyboard on the given EditText and clears
 * voucherDialogVisible, whichever button was pressed, since the button index is ignored.
 */
package com.dorsavia.passenger;

import android.content.DialogInterface;
import android.widget.EditText;

class KeyboardDismissClickListener implements DialogInterface.OnClickListener
{
    final ConfirmBookingActivity activity;
    final EditText editText;

    KeyboardDismissClickListener(ConfirmBookingActivity activity, EditText editText)
    {
        this.activity = activity;
        this.editText = editText;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        activity.hideKeyboard(editText);
        activity.voucherDialogVisible = false;
    }
}
