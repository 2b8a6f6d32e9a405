package com.dorsavia.passenger;

import android.view.animation.Animation;

import utilslib.AnimationListenerAdapter;
import utilslib.Log2;

/**
 * Listens to the promo slide-in of the splash screen. The login form follows when the start-up
 * is done (INIT_DONE), not when this animation ends.
 */
class SplashAnimationListener extends AnimationListenerAdapter {
    /**
     * Read only for the debug log below. This listener changes nothing on the login screen.
     */
    final LoginActivity activity;

    SplashAnimationListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Log2.debug("splash animation done, mState = " + activity.state);
    }
}
