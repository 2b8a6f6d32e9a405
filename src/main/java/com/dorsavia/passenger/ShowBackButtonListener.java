package com.dorsavia.passenger;

import android.view.View;
import android.view.animation.Animation;

/**
 * Swap the menu button for the back button once the animation has come to an end
 *
 */
class ShowBackButtonListener extends utilslib.AnimationListenerAdapter {

    final MainActivity activity;
    final Animation animation;

    ShowBackButtonListener(MainActivity activity, Animation animation) {
        this.activity = activity;
        this.animation = animation;
    }

    /**
     * Hides the menu button and starts the stored animation on the back button once the current
     * one ends.
     */
    @Override
    public void onAnimationEnd(Animation endedAnimation) {
        activity.menuButton.setVisibility(View.GONE);
        // The menu button is already gone when the back button animates in and becomes visible, so
        // the two never show together.
        activity.backButton.startAnimation(animation);
        activity.backButton.setVisibility(View.VISIBLE);
    }

}
