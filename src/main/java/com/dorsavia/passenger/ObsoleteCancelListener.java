package com.dorsavia.passenger;

import android.content.DialogInterface;

/**
 * An obsolete app cannot be used: closes the login screen.
 */
class ObsoleteCancelListener implements DialogInterface.OnClickListener {
    final LoginActivity activity;

    ObsoleteCancelListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both buttons of the obsolete dialog end by finishing the login screen.
        activity.finish();
    }
}
