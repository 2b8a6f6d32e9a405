package com.dorsavia.passenger;

import android.content.DialogInterface;

/**
 * Runs the start-up checks again, which shows the account error again while it persists.
 */
class AccountErrorNegativeListener implements DialogInterface.OnClickListener {
    final LoginActivity activity;

    AccountErrorNegativeListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cleared first, so the checks started below can show the account error dialog again.
        activity.accountErrorShown = false;
        activity.scheduleInitialization();
    }
}
