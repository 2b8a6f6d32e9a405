package com.dorsavia.passenger;

import android.view.View;
import android.view.animation.Animation;

/**
 * Show the pickup pin while it slides in, then redraw the markers
 *
 */
class MainActivityAnimationListener implements Animation.AnimationListener {

    final MainActivity activity;

    MainActivityAnimationListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The markers are redrawn when the animation ends.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        activity.refreshMarkers(null);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * The pin is shown at the start so it is visible during the whole animation.
     */
    @Override
    public void onAnimationStart(Animation animation) {
        activity.pickupPin.setVisibility(View.VISIBLE);
    }
}
