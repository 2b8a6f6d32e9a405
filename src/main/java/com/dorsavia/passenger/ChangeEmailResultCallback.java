/*
 * Turns the response to the password-change e-mail request into a queued notification, reaching
 * the profile screen through the click listener that created it. It first hides the progress shown
 * when the request went out. Success yields an attention notice and failure an error notice, both
 * tagged with the event's request id.
 */
package com.dorsavia.passenger;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.api.ResponseCallback;
import com.dorsavia.passenger.event.ResponseEvent;
import com.dorsavia.passenger.model.NotificationMessage;

/**
 * Result of the call
 */
class ChangeEmailResultCallback extends ResponseCallback {
    final ChangeEmailClickListener parent;

    ChangeEmailResultCallback(ChangeEmailClickListener changeEmailClickListener) {
        parent = changeEmailClickListener;
    }

    @Override
    protected void onResponse(ResponseEvent event) {
        this.parent.activity.hideProgress();
        // just a simple notification
        if (!event.hasError()) {
            // Even on success the text goes through event.getErrorMessage, with the
            // sent-confirmation string given as its argument.
            String text = event
                    .getErrorMessage(this.parent.activity.getLocalizedString(R.string.password_change_email_sent));
            AppController.getInstance().enqueueNotification(
                    new NotificationMessage(this.parent.activity.getLocalizedString(R.string.title_attention),
                            text, false, 7000, event.requestId));
        } else {
            // On failure the generic unexpected-error string is the argument instead, and the
            // notice is flagged as an error.
            String text = event.getErrorMessage(this.parent.activity
                    .getLocalizedString(R.string.generic_unexpected_error));
            AppController.getInstance().enqueueNotification(
                    new NotificationMessage(this.parent.activity.getLocalizedString(R.string.dialog_error_title),
                            text, true, 7000, event.requestId));
        }
    }
}
