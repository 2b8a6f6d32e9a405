package com.dorsavia.passenger;

import android.view.View;
import android.view.animation.Animation;

/**
 * Set the view of panel invisible when done
 *
 */
class HideViewAnimationListener extends utilslib.AnimationListenerAdapter {

    final MainActivity activity;

    HideViewAnimationListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Hides the panel only once the animation has ended, so the exit animation stays visible.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        activity.pickupPinLabel.setVisibility(View.GONE);
    }

}
