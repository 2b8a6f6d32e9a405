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
     * The back button stays disabled until its slide-in ends.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        // Runs at the end of any animation this listener is attached to; which animation ended is
        // not checked.
        activity.backButton.setEnabled(true);
    }

}
