/*
 * Re-enables the activity's menu button once the animation it listens to has ended, so the button
 * returns only after that motion finishes.
 */
package com.dorsavia.passenger;

import android.view.animation.Animation;

/**
 * Enable the menu reopen button after animation
 */
class EnableMenuAnimationListener extends utilslib.AnimationListenerAdapter {

    final MainActivity activity;

    EnableMenuAnimationListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        activity.menuButton.setEnabled(true);
    }

}
