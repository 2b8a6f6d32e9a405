/*
 * Turns the password field's keyboard action into a login: the Done or Go IME action, or an Enter
 * key-down, calls handleAction with LOGIN.
 */
package com.dorsavia.passenger;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Signs in when the keyboard action of the password field is pressed.
 */
class LoginEditorActionListener implements TextView.OnEditorActionListener {
    final LoginActivity activity;

    LoginEditorActionListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // event is null for plain IME actions, so it is checked before its key code is read.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
            activity.handleAction(LoginAction.LOGIN, null);
            // true consumes the action; false leaves any other action to the field.
            return true;
        }
        return false;
    }
}
