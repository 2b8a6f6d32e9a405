/*
 * When the first animation of the booking panel ends, it relabels the panel for choosing the
 * drop-off location, updates the button layout and starts the stored animation on the same
 * container. As a result, the second animation plays only after the panel text has switched to
 * drop-off mode.
 */
package com.dorsavia.passenger;

import android.view.animation.Animation;

import com.cabmeapp.android.passenger.R;

/**
 * Switch to the drop-off mode once the animation is done
 *
 */
class DropoffAnimationListener extends utilslib.AnimationListenerAdapter {

    final MainActivity activity;
    final Animation animation;

    DropoffAnimationListener(MainActivity activity, Animation animation) {
        this.activity = activity;
        this.animation = animation;
    }

    @Override
    public void onAnimationEnd(Animation endedAnimation) {
        activity.bookingActionText.setText(activity.getLocalizedString(
                R.string.map_book_button_pre_payment_dropoff));
        activity.updateButtonLayout(true);
        activity.bookingActionAddressLabel.setText(R.string.confirmation_dropoff_location);

        activity.bookingActionsContainer.startAnimation(animation);
    }
}
