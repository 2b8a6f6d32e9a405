/*
 * Handles the server's answer to a password change for a ChangePasswordDialog, reading the
 * dialog's host activity, login id and new password. On success it shows a confirmation, logs in
 * with the new password and dismisses the dialog. On failure it hides progress, enables OK again
 * and shows the error text, leaving the dialog open for another try.
 */
package com.dorsavia.passenger.fragment;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.ResponseCallback;
import com.dorsavia.passenger.event.ResponseEvent;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.NotificationMessage;

/**
 * Result of the password change: on success the dialog closes and the user logs in with the new
 * password, otherwise the error is shown and the dialog stays.
 */
class ChangePasswordResultCallback extends ResponseCallback {
    final ChangePasswordDialog dialog;

    ChangePasswordResultCallback(ChangePasswordDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected void onResponse(ResponseEvent event) {
        // The answer can arrive after the dialog has left its activity, when its host and views
        // must no longer be used.
        if (!dialog.isAdded()) {
            // the dialog is gone
            return;
        }
        if (!event.hasError()) {
            AppController.getInstance().enqueueNotification(
                    new NotificationMessage(dialog.hostActivity.getLocalizedString(R.string.title_attention),
                            dialog.hostActivity.getLocalizedString(R.string.change_password_done),
                            false, 3500, -1));
            UserAccountManager.getInstance(dialog.hostActivity).login(dialog.loginId, dialog.newPassword);
            dialog.dismiss();
        } else {
            dialog.hostActivity.hideProgress();
            dialog.okButton.setEnabled(true);
            // getErrorMessage prefers the transport error, then the body's message field, and
            // falls back to the generic text.
            AppController.getInstance().enqueueNotification(
                    new NotificationMessage(dialog.hostActivity.getLocalizedString(R.string.dialog_error_title),
                            event.getErrorMessage(dialog.hostActivity.getLocalizedString(R.string.generic_unexpected_error)),
                            true, 3500, -1));
        }
    }
}
