/*
 * On cancel, hides the keyboard raised for the dialog's e-mail field and sets
 * LoginActivity.forgotPasswordVisible back to false.
 */
package com.dorsavia.passenger;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Closes the forgot password dialog.
 */
class ForgotPasswordCancelListener implements DialogInterface.OnClickListener {
    final LoginActivity activity;
    final EditText emailInput;

    ForgotPasswordCancelListener(LoginActivity activity, EditText emailInput) {
        this.activity = activity;
        this.emailInput = emailInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.hideKeyboard(emailInput);
        activity.forgotPasswordVisible = false;
    }
}
