/*
 * Posted for a clicked menu row, it returns that row's TransitionDrawable to its first layer when
 * run, ending the highlight.
 */
package com.dorsavia.passenger.fragment;

import android.graphics.drawable.TransitionDrawable;

/**
 * Ends the flash of a menu row
 */
class MenuTransitionResetRunnable implements Runnable {

    final LeftMenuFragment menu;
    final TransitionDrawable drawable;

    MenuTransitionResetRunnable(LeftMenuFragment menu, TransitionDrawable drawable) {
        this.menu = menu;
        this.drawable = drawable;
    }

    @Override
    public void run() {
        drawable.resetTransition();
    }
}
