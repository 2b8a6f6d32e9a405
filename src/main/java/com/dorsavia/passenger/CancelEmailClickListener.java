/*
 * Dialog button handler that ends e-mail editing without sending anything: it hides the keyboard
 * for the e-mail field and clears the activity's emailEditing flag.
 */
package com.dorsavia.passenger;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Hide the keyboard and end the editing
 */
class CancelEmailClickListener implements DialogInterface.OnClickListener {
    final UserProfileActivity activity;
    final EditText emailField;

    CancelEmailClickListener(UserProfileActivity activity,
                             EditText emailField) {
        this.activity = activity;
        this.emailField = emailField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.hideKeyboard(emailField);
        activity.emailEditing = false;
    }
}
