package com.dorsavia.passenger;

import android.view.animation.Animation;

import utilslib.AnimationListenerAdapter;

/**
 * Enables the login form when its last slide-in ends.
 */
class LoginFormShowListener extends AnimationListenerAdapter {
    final LoginActivity activity;

    LoginFormShowListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Attached to the last slide-in only, so the form is enabled once, after everything has
        // slid in.
        activity.updateViewState();
    }
}
