/*
 * Treats the done or go keyboard action, or an Enter key press, on the last register field as a
 * request to create the account.
 */
package com.dorsavia.passenger;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Creates the account when the keyboard action of the last register field is pressed.
 */
class ConfirmPasswordEditorListener implements TextView.OnEditorActionListener {
    final LoginActivity activity;

    ConfirmPasswordEditorListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the ACTION_DOWN half of Enter counts, so one key press acts once; event is
        // null-checked because editor actions can arrive without a key event.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
            activity.handleAction(LoginAction.CREATE_ACCOUNT, null);
            return true;
        }
        return false;
    }
}
