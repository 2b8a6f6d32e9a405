/*
 * Confirms the notes dialog by trimming the entered text, cutting it to the fleet's maximum notes
 * length, and writing it to the booking and the notes button under the booking's lock. Empty input
 * clears the notes and restores the button's editor title. Afterwards the keyboard is hidden and
 * notesDialogVisible is reset.
 */
package com.dorsavia.passenger;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.cabmeapp.android.passenger.R;

class NotesDialogOkListener implements DialogInterface.OnClickListener {

    final ConfirmBookingActivity activity;
    final EditText               text;

    NotesDialogOkListener(final ConfirmBookingActivity activity, final EditText text){
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        String enteredNotes = text.getText().toString().trim();

        // Trimming comes first, so surrounding spaces don't count toward the limit; with a maximum
        // of 5, "  hello world " becomes "hello".
        if(enteredNotes.length() > activity.getFleetParams().getMaxNotesLength())
            enteredNotes = enteredNotes.substring(0, activity.getFleetParams().getMaxNotesLength());

        synchronized(activity.booking) {
            if (!TextUtils.isEmpty(enteredNotes)) {
                activity.booking.setNotes(enteredNotes);
                activity.notesButton.setText(enteredNotes);
            } else {
                activity.booking.setNotes(null);
                activity.notesButton.setText(R.string.new_booking_dialog_notes_editor_title);
            }
        }

        activity.hideKeyboard(text);
        activity.notesDialogVisible = false;
    }
}
