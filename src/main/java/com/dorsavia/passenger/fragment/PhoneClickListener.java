/*
 * Opens the dialer with the support number filled in through an ACTION_DIAL tel intent; the user
 * still places the call.
 */
package com.dorsavia.passenger.fragment;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import utilslib.Log2;

/**
 * Call the support phone number
 */
class PhoneClickListener implements View.OnClickListener {

    final LeftMenuFragment menu;
    final String number;

    PhoneClickListener(LeftMenuFragment menu, String number) {
        this.menu = menu;
        this.number = number;
    }

    @Override
    public void onClick(View v) {
        Intent dial = new Intent(Intent.ACTION_DIAL);
        dial.setData(Uri.parse("tel:" + number));
        try {
            // no app may handle ACTION_DIAL
            menu.startActivity(dial);
        } catch (Exception e) {
            // When no app handles the intent, startActivity throws; the exception is logged and
            // the click has no other effect.
            Log2.logException("[LEFT MENU FRAGMENT] error calling support", e);
        }
    }
}
