package com.dorsavia.passenger;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import utilslib.Log2;

/**
 * Opens the system screen for adding a Google account. The check runs again when the login
 * screen resumes.
 */
class AccountErrorPositiveListener implements DialogInterface.OnClickListener {
    final LoginActivity activity;

    AccountErrorPositiveListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cleared so that the check run when the login screen resumes can show the dialog again.
        activity.accountErrorShown = false;
        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
        // Limits the add account screen to Google accounts.
        intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"});
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Without a screen for this action, only a warning is logged and nothing opens.
            Log2.warn("cannot open the add account screen");
        }
    }
}
