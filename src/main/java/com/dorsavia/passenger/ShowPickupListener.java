package com.dorsavia.passenger;

import android.view.animation.Animation;

/**
 * Enable the booking list again when back in the pickup mode
 *
 */
class ShowPickupListener extends utilslib.AnimationListenerAdapter {

    final MainActivity activity;

    ShowPickupListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The bookings button and the menu sliding were disabled for the drop-off mode.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        // Both are turned back on only at the end, so they stay off while the switch back to
        // pickup is still animating.
        activity.bookingsButton.setEnabled(true);
        activity.slidingMenu.setSlidingEnabled(true);
    }
}
