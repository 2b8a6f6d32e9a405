/*
 * Chains the login screen's slide-ins: when the login form's animation ends, the register button
 * container is shown and runs the next animation given at construction.
 */
package com.dorsavia.passenger;

import android.view.View;
import android.view.animation.Animation;

import utilslib.AnimationListenerAdapter;

/**
 * Slides the register button in once the login form has slid in.
 */
class LoginFormSlideInListener extends AnimationListenerAdapter {
    final LoginActivity activity;
    final Animation next;

    LoginFormSlideInListener(LoginActivity activity, Animation next) {
        this.activity = activity;
        this.next = next;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The container is made visible before it starts, so it is drawn during its animation.
        activity.registerButtonContainer.setVisibility(View.VISIBLE);
        activity.registerButtonContainer.startAnimation(next);
    }
}
