package com.dorsavia.passenger;

import android.view.animation.Animation;

import com.cabmeapp.android.passenger.R;

/**
 * Switch back to the pickup mode once the animation is done
 *
 */
class SlideOutThenInListener extends utilslib.AnimationListenerAdapter {

    final MainActivity activity;
    /**
     * The slide-in for the booking actions. The texts below change only after the slide-out has
     * ended, while the container is slid out.
     */
    final Animation animation;

    SlideOutThenInListener(MainActivity activity, Animation animation) {
        this.activity = activity;
        this.animation = animation;
    }

    /**
     * Pickup texts are set back first, then the booking actions slide in with the stored animation.
     */
    @Override
    public void onAnimationEnd(Animation endedAnimation) {
        activity.bookingActionText.setText(activity.getLocalizedString(
                R.string.map_book_button_pre_payment_pickup));
        // Called between the two text changes; the slide-in starts only after all three.
        activity.updateButtonLayout(false);
        activity.bookingActionAddressLabel.setText(R.string.confirmation_pickup_location);

        activity.bookingActionsContainer.startAnimation(animation);
    }
}
