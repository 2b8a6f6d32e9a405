package com.dorsavia.passenger;

import android.view.View;
import android.view.animation.Animation;

/**
 * Swap the tracking view for the booking actions once it has slid out
 *
 */
class ClearTrackingListener extends utilslib.AnimationListenerAdapter {

    final MainActivity activity;
    /**
     * The animation for the booking actions, not the one that ended. It starts only after the
     * tracking view is gone.
     */
    final Animation animation;

    ClearTrackingListener(MainActivity activity, Animation animation) {
        this.activity = activity;
        this.animation = animation;
    }

    /**
     * The tracking view is removed and the booking actions slide back in with the stored animation.
     */
    @Override
    public void onAnimationEnd(Animation endedAnimation) {
        activity.trackingContainer.setVisibility(View.GONE);
        activity.bookingActionsContainer.setVisibility(View.VISIBLE);
        activity.bookingActionsContainer.startAnimation(animation);
    }
}
