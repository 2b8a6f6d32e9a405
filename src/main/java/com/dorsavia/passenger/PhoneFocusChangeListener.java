package com.dorsavia.passenger;

import android.view.View;

/**
 * Validates and formats the phone number when the phone field loses focus.
 */
class PhoneFocusChangeListener implements View.OnFocusChangeListener {
    final LoginActivity activity;

    PhoneFocusChangeListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Runs only on leaving the field, so the number is not reformatted while the user types.
        if (!hasFocus) {
            activity.updatePhoneNumber(true);
        }
    }
}
