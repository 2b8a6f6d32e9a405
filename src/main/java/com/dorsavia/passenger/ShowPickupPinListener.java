package com.dorsavia.passenger;

import android.view.View;
import android.view.animation.Animation;

/**
 * Show the pickup pin and redraw the markers
 *
 */
class ShowPickupPinListener extends utilslib.AnimationListenerAdapter {

    final MainActivity activity;

    ShowPickupPinListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The pin is shown at the start so it is visible during the whole animation.
     */
    @Override
    public void onAnimationStart(Animation animation) {
        activity.pickupPin.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Markers are drawn with no booking here, unlike StartTrackingListener, which passes the
        // booking it was given.
        activity.refreshMarkers(null);
    }
}
