/*
 * Dialog OK handler that trims and upper-cases the typed e-mail address. If the address passes
 * validation, it shows progress and asks the API to send the password-change e-mail, with
 * ChangeEmailResultCallback reporting the outcome. An invalid address instead queues an error
 * notification. In both cases the keyboard is hidden and emailEditing is cleared, so edit mode
 * ends even when no request was sent.
 */
package com.dorsavia.passenger;

import android.content.DialogInterface;
import android.widget.EditText;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.api.ApiClient;
import com.dorsavia.passenger.model.NotificationMessage;

/**
 * Request the password change e-mail when OK is pressed
 */
class ChangeEmailClickListener implements DialogInterface.OnClickListener {
    final UserProfileActivity activity;
    final EditText emailField;

    ChangeEmailClickListener(UserProfileActivity activity, EditText emailField) {
        this.activity = activity;
        this.emailField = emailField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String emailAddress = emailField.getText().toString().trim().toUpperCase();
        // needs to be valid
        if (utilslib.StringUtils.isValidEmail(emailAddress)) {
            ChangeEmailResultCallback target = new ChangeEmailResultCallback(ChangeEmailClickListener.this);
            activity.showProgress();
            // The progress shown here is hidden again in ChangeEmailResultCallback.onResponse once
            // the response arrives.
            ApiClient.sendPasswordChangeEmail(activity.getSession(),
                    emailAddress, target);
        } else {
            // The last argument, which the result callback fills with the request id, is -1 here
            // because no request has been sent.
            AppController.getInstance().enqueueNotification(
                    new NotificationMessage(
                            activity.getLocalizedString(R.string.dialog_error_title),
                            activity
                                    .getLocalizedString(R.string.input_error_email_invalid),
                            true, 7000, -1));
        }
        activity.hideKeyboard(emailField);
        activity.emailEditing = false;
    }
}
