package com.dorsavia.passenger;

import android.view.View;
import android.view.animation.Animation;

/**
 * On animation end show the menu button again
 *
 */
class ShowMenuButtonListener extends utilslib.AnimationListenerAdapter {

    /**
     * Only read in onAnimationEnd, so the menu and back buttons change state only after the
     * animation this listener is attached to has ended.
     */
    final MainActivity activity;
    /**
     * The slide-in for the menu button. It is started only after the animation this listener
     * watches has ended.
     */
    final Animation animation;

    ShowMenuButtonListener(MainActivity activity, Animation animation) {
        this.activity = activity;
        this.animation = animation;
    }

    /**
     * The menu button is made visible before animating in, and the back button is removed.
     */
    @Override
    public void onAnimationEnd(Animation endedAnimation) {
        activity.menuButton.setVisibility(View.VISIBLE);
        activity.backButton.setVisibility(View.GONE);
        activity.menuButton.startAnimation(animation);
    }

}
