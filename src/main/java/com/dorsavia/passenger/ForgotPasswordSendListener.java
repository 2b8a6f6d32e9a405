/*
 * Handles the send button of the forgot-password dialog. A trimmed, valid e-mail shows progress
 * and starts the password-change request, and ForgotPasswordResultCallback waits for the answer.
 * An invalid address queues an error notification instead. In both cases the keyboard is hidden
 * and the activity's forgotPasswordVisible flag is cleared.
 */
package com.dorsavia.passenger;

import android.content.DialogInterface;
import android.widget.EditText;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.api.ApiClient;
import com.dorsavia.passenger.model.NotificationMessage;

import utilslib.StringUtils;

/**
 * Requests the password change e-mail when the send button of the forgot password dialog is
 * pressed.
 */
class ForgotPasswordSendListener implements DialogInterface.OnClickListener {
    final LoginActivity activity;
    final EditText emailInput;

    ForgotPasswordSendListener(LoginActivity activity, EditText emailInput) {
        this.activity = activity;
        this.emailInput = emailInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Trimming first means spaces around an otherwise valid address do not make the check
        // fail.
        String email = emailInput.getText().toString().trim();
        if (StringUtils.isValidEmail(email)) {
            activity.showProgress();
            ApiClient.sendPasswordChangeEmail(activity.getFleetParams(), email, new ForgotPasswordResultCallback(activity));
        } else {
            AppController.getInstance().enqueueNotification(
                    new NotificationMessage(
                            activity.getLocalizedString(R.string.dialog_error_title),
                            activity.getLocalizedString(R.string.input_error_email_invalid),
                            true, 3500, -1));
        }
        activity.hideKeyboard(emailInput);
        // This is cleared on both branches, so the dialog counts as closed whether or not the
        // request was sent.
        activity.forgotPasswordVisible = false;
    }
}
