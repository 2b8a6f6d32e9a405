/*
 * Shows a busy indicator: an image turning steadily about its own center, plus a badge that can
 * fade in so that it appears at a given delay. The delay has to be set, through newInstance or
 * setStartDelay, before onResume, which reads it when building the animations. onResume also uses
 * the two views found in setupViews.
 */
package com.dorsavia.passenger.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.cabmeapp.android.passenger.R;

public class BusySpinnerFragment extends BaseFragment {

    ImageView spinnerImage;
    View badgeView;

    /**
     * Milliseconds. Zero or less skips the fade, so the badge shows at once.
     */
    private int startDelay = 0;

    public static BusySpinnerFragment newInstance(int startDelay) {
        BusySpinnerFragment fragment = new BusySpinnerFragment();
        fragment.setStartDelay(startDelay);
        return fragment;
    }

    public void setStartDelay(int millis) {
        startDelay = millis;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_busy_spinner;
    }

    @Override
    protected void setupViews(View view, Bundle savedInstanceState) {
        spinnerImage = (ImageView) view.findViewById(R.id.image_busy_spinner);
        badgeView = view.findViewById(R.id.container_busy_spinner_badge);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A pivot of 0.5 relative to the view itself turns the image about its center. Linear
        // speed, infinite repeats and 3000 ms together give one even turn every three seconds.
        RotateAnimation animation = new RotateAnimation(0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setDuration(3000);
        spinnerImage.setAnimation(animation);
        spinnerImage.startAnimation(animation);

        if (startDelay > 0) {
            AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            // The 250 ms fade ends at the delay. For 1000 ms it starts at 750 ms. For any delay of
            // 250 ms or less the offset is 0, so the fade always ends at 250 ms.
            fadeInAnimation.setStartOffset(startDelay > 250 ? startDelay - 250 : 0);
            fadeInAnimation.setDuration(250);
            badgeView.setAnimation(fadeInAnimation);
            badgeView.startAnimation(fadeInAnimation);
        }
    }

}
