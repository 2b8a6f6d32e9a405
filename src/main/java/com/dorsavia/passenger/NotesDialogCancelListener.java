/*
 * Cancel handler for the booking notes dialog: it hides the keyboard for the dialog's text field
 * and clears the activity's notesDialogVisible flag, leaving the booking's notes unchanged.
 */
package com.dorsavia.passenger;

import android.content.DialogInterface;
import android.widget.EditText;

class NotesDialogCancelListener implements DialogInterface.OnClickListener {

    final ConfirmBookingActivity activity;
    final EditText               text;

    NotesDialogCancelListener(final ConfirmBookingActivity activity, final EditText text){
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.hideKeyboard(text);
        activity.notesDialogVisible = false;
    }
}
