/*
 * Posted for a clicked country row, it returns the row's TransitionDrawable to its first layer
 * when run, ending the flash started by the click.
 */
package com.dorsavia.passenger.fragment;

import android.graphics.drawable.TransitionDrawable;

/**
 * Ends the flash of a clicked country list view.
 */
class CountryTransitionResetRunnable implements Runnable {

    final CountryListFragment fragment;
    final TransitionDrawable drawable;

    CountryTransitionResetRunnable(CountryListFragment fragment, TransitionDrawable drawable) {
        this.fragment = fragment;
        this.drawable = drawable;
    }

    @Override
    public void run() {
        drawable.resetTransition();
    }
}
