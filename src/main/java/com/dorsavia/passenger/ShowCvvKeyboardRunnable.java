package com.dorsavia.passenger;

/**
 * Focuses the CVV input and opens the keyboard for it.
 */
class ShowCvvKeyboardRunnable implements Runnable {

    final ConfirmBookingActivity activity;

    ShowCvvKeyboardRunnable(final ConfirmBookingActivity activity){
        this.activity = activity;
    }

    @Override
    public void run() {

        // Made focusable before showKeyboard, since a view that cannot take focus cannot receive
        // keyboard input.
        activity.cvvInput.setFocusable(true);
        activity.cvvInput.setSelected(true);

        activity.showKeyboard(activity.cvvInput);
    }
}
