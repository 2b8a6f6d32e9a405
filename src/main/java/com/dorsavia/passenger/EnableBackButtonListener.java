package com.dorsavia.passenger;

import android.view.animation.Animation;

/**
 * Enable the back button after the animation
 */
class EnableBackButtonListener extends utilslib.AnimationListenerAdapter {

    final MainActivity activity;

    EnableBackButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Re-enables the back button, keeping it unclickable until the animation completes.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        activity.backButton.setEnabled(true);
    }

}
