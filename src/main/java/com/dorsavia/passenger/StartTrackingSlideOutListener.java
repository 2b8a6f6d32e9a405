package com.dorsavia.passenger;

import android.view.View;
import android.view.animation.Animation;

/**
 * Swap the booking actions for the tracking view once they have slid out
 *
 */
class StartTrackingSlideOutListener extends utilslib.AnimationListenerAdapter {

    final MainActivity activity;
    final Animation animation;

    StartTrackingSlideOutListener(MainActivity activity, Animation animation) {
        this.activity = activity;
        this.animation = animation;
    }

    /**
     * The booking actions are removed and the tracking view slides in with the stored animation.
     */
    @Override
    public void onAnimationEnd(Animation endedAnimation) {
        activity.bookingActionsContainer.setVisibility(View.GONE);
        // The tracking view is made visible before its animation starts. Without that, the
        // slide-in would run on a view that is not drawn.
        activity.trackingContainer.setVisibility(View.VISIBLE);
        activity.trackingContainer.startAnimation(animation);
    }
}
