/*
 * Turns the reply to the forgot password request into a queued notification after hiding the
 * spinner, giving either the e-mail sent confirmation or an error.
 */
package com.dorsavia.passenger;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.api.ResponseCallback;
import com.dorsavia.passenger.event.ResponseEvent;
import com.dorsavia.passenger.model.NotificationMessage;

/**
 * Result of the password change e-mail request made from the login screen.
 */
class ForgotPasswordResultCallback extends ResponseCallback {
    final LoginActivity activity;

    ForgotPasswordResultCallback(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onResponse(ResponseEvent event) {
        activity.hideProgress();
        // Both branches take the text from event.getErrorMessage with a local string as the
        // default, the sent text on success and the generic error on failure; the third argument
        // is false on success and true on error, and both pass the request id.
        if (!event.hasError()) {
            AppController.getInstance().enqueueNotification(
                    new NotificationMessage(activity.getLocalizedString(R.string.title_attention),
                            event.getErrorMessage(activity.getLocalizedString(R.string.password_change_email_sent)),
                            false, 7000, event.requestId));
        } else {
            AppController.getInstance().enqueueNotification(
                    new NotificationMessage(activity.getLocalizedString(R.string.dialog_error_title),
                            event.getErrorMessage(activity.getLocalizedString(R.string.generic_unexpected_error)),
                            true, 7000, event.requestId));
        }
    }
}
