/*
 * Opens the fleet's terms URL in whichever app handles a view intent. With no fleet params or an
 * empty URL, a click only logs a warning.
 */
package com.dorsavia.passenger;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.dorsavia.passenger.model.FleetParams;

import utilslib.Log2;

/**
 * Opens the fleet's terms and conditions page.
 */
class TermsClickListener implements View.OnClickListener {
    final LoginActivity activity;

    TermsClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        final FleetParams params = activity.getFleetParams();
        final String url = params != null ? params.getTosUrl() : null;
        if (TextUtils.isEmpty(url)) {
            Log2.warn("no terms and conditions url");
            return;
        }
        // If no app can show the URL, startActivity throws ActivityNotFoundException, which is
        // logged, so the click does nothing.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log2.warn("no activity to show " + url);
        }
    }
}
