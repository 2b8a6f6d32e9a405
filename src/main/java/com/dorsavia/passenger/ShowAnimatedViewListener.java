package com.dorsavia.passenger;

import android.view.View;
import android.view.animation.Animation;

/**
 * Show the view once the animation has come to an end
 *
 */
class ShowAnimatedViewListener extends utilslib.AnimationListenerAdapter {

    final MainActivity activity;
    final Animation animation;

    ShowAnimatedViewListener(MainActivity activity, Animation animation) {
        this.activity = activity;
        this.animation = animation;
    }

    /**
     * Swaps the menu out and starts the stored animation on the main content once the current one
     * ends.
     */
    @Override
    public void onAnimationEnd(Animation endedAnimation) {
        activity.menuButton.setVisibility(View.GONE);
        activity.backButton.startAnimation(animation);
        activity.backButton.setVisibility(View.VISIBLE);
    }

}
