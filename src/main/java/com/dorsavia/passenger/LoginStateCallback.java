package com.dorsavia.passenger;

import com.dorsavia.passenger.manager.FleetResultListener;
import com.dorsavia.passenger.model.NotificationMessage;

import utilslib.Log2;

/**
 * Receives the fleet settings results while the login screen exists and shows their messages.
 */
class LoginStateCallback implements FleetResultListener {
    final LoginActivity activity;

    LoginStateCallback(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean success, NotificationMessage message) {
        Log2.debug("fleet result: " + success + ", mState = " + activity.state);
        // Results without a message are only logged; success alone changes nothing on this screen.
        if (message != null) {
            AppController.getInstance().enqueueNotification(message);
        }
    }
}
