package com.dorsavia.passenger;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the store page of the app that replaces this one and closes the login screen.
 */
class ObsoleteDownloadListener implements DialogInterface.OnClickListener {
    final LoginActivity activity;
    final String appId;

    ObsoleteDownloadListener(LoginActivity activity, String appId) {
        this.activity = activity;
        this.appId = appId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // The market scheme opens the store app. Without one, ActivityNotFoundException leads
            // to the web page.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
        } catch (ActivityNotFoundException e) {
            // no store app, use the web page
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appId)));
        }
        // The screen is finished whichever page opened, so the obsolete app is not left behind it.
        activity.finish();
    }
}
