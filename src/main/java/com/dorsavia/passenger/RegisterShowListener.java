package com.dorsavia.passenger;

import android.view.View;
import android.view.animation.Animation;

import utilslib.AnimationListenerAdapter;

/**
 * Hides the login views after they slid out upward and enables the register form.
 */
class RegisterShowListener extends AnimationListenerAdapter {
    final LoginActivity activity;

    RegisterShowListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // All three login views go GONE together after the slide-out, before the view state
        // enables the register form.
        activity.splashAndLoginContainer.setVisibility(View.GONE);
        activity.loginFormContainer.setVisibility(View.GONE);
        activity.registerButtonContainer.setVisibility(View.GONE);
        activity.updateViewState();
    }
}
