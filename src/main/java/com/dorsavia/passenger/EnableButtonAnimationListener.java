package com.dorsavia.passenger;

import android.view.animation.Animation;

/**
 * Enable the button after the animation
 */
class EnableButtonAnimationListener extends utilslib.AnimationListenerAdapter {

    final MainActivity activity;

    EnableButtonAnimationListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Re-enables the main content, keeping it unclickable until the animation completes.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        activity.backButton.setEnabled(true);
    }

}
