package com.dorsavia.passenger;

import android.view.View;
import android.view.animation.Animation;

/**
 * Set the view of the background invisible when done
 *
 */
class HideViewAfterAnimationListener extends utilslib.AnimationListenerAdapter {

    final MainActivity activity;

    HideViewAfterAnimationListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The backdrop is removed from layout only after its animation finishes.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        activity.bookingsButton.setVisibility(View.GONE);
    }

}
