/*
 * Calls the activity's notifyKeyboard(true) whenever the watched field loses focus; gaining focus
 * does nothing, so only leaving a field triggers it.
 */
package com.dorsavia.passenger;

import android.view.View;

/**
 * Notify when the field loses focus
 */
class UserProfileFocusListener implements View.OnFocusChangeListener {
    final UserProfileActivity activity;

    UserProfileFocusListener(UserProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            activity.notifyKeyboard(true);
        }
    }
}
