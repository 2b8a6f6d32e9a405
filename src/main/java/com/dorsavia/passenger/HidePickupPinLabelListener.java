package com.dorsavia.passenger;

import android.view.View;
import android.view.animation.Animation;

/**
 * Set the pickup pin label invisible when done
 *
 */
class HidePickupPinLabelListener extends utilslib.AnimationListenerAdapter {

    final MainActivity activity;

    HidePickupPinLabelListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Hides the label only once the animation has ended, so the exit animation stays visible.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE also frees the label's layout space; setting it any earlier would cut the exit
        // animation short.
        activity.pickupPinLabel.setVisibility(View.GONE);
    }

}
