package com.dorsavia.passenger;

import android.view.View;
import android.view.animation.Animation;

/**
 * Callback for ending the animations
 *
 */
class MainActivityAnimationListener implements Animation.AnimationListener {

    final MainActivity activity;

    MainActivityAnimationListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Passing null clears the booking view when the animation ends.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        activity.refreshMarkers(null);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * The overlay is shown at the start so it is visible during the whole animation.
     */
    @Override
    public void onAnimationStart(Animation animation) {
        activity.pickupPin.setVisibility(View.VISIBLE);
    }
}
