package com.dorsavia.passenger;

import android.view.View;
import android.view.animation.Animation;

import utilslib.AnimationListenerAdapter;

/**
 * Hides the register form after it slid down and enables the login form.
 */
class RegisterHideAnimationListener extends AnimationListenerAdapter {
    final LoginActivity activity;

    RegisterHideAnimationListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE only after the slide-down ends, so the form leaves the layout once it is out of
        // view.
        activity.registerFormContainer.setVisibility(View.GONE);
        activity.updateViewState();
    }
}
