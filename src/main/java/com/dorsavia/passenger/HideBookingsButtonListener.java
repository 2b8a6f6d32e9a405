package com.dorsavia.passenger;

import android.view.View;
import android.view.animation.Animation;

/**
 * Set the bookings button invisible when done
 *
 */
class HideBookingsButtonListener extends utilslib.AnimationListenerAdapter {

    final MainActivity activity;

    HideBookingsButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The bookings button is removed from layout only after its animation finishes.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE rather than INVISIBLE, so the button stops taking space once its animation has
        // played.
        activity.bookingsButton.setVisibility(View.GONE);
    }

}
