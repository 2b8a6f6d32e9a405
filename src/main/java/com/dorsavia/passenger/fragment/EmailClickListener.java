/*
 * Opens a mail app addressed to the given address through an ACTION_SENDTO mailto intent, started
 * from the left menu fragment.
 */
package com.dorsavia.passenger.fragment;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import utilslib.Log2;

/**
 * Write an e-mail to the support address
 */
class EmailClickListener implements View.OnClickListener {

    final LeftMenuFragment menu;
    final String address;

    EmailClickListener(LeftMenuFragment menu, String address) {
        this.menu = menu;
        this.address = address;
    }

    @Override
    public void onClick(View v) {
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        try {
            // no app may handle e-mail
            menu.startActivity(email);
        } catch (Exception e) {
            // A failed start is only logged; the user sees no message and the click has no other
            // effect.
            Log2.logException("[LEFT MENU FRAGMENT] error e-mailing support", e);
        }
    }
}
