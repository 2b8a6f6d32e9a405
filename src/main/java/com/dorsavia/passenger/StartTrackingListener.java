package com.dorsavia.passenger;

import android.view.animation.Animation;

import com.dorsavia.passenger.model.Booking;

/**
 * Show the tracked booking on the map once the tracking view is in
 *
 */
class StartTrackingListener extends utilslib.AnimationListenerAdapter {

    final MainActivity activity;
    /**
     * Fixed at construction, so the markers are drawn for this booking whatever is tracked when
     * the animation ends.
     */
    final Booking booking;

    StartTrackingListener(MainActivity activity, Booking booking) {
        this.activity = activity;
        this.booking = booking;
    }

    /**
     * The markers and the driver's ETA label are drawn again now that the view is in place.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        activity.refreshMarkers(booking);
    }
}
