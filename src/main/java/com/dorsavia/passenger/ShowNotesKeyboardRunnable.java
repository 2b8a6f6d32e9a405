package com.dorsavia.passenger;

/**
 * Focuses the CVV input and opens the keyboard for it, despite the class name.
 */
class ShowNotesKeyboardRunnable implements Runnable {

    final ConfirmBookingActivity activity;

    ShowNotesKeyboardRunnable(final ConfirmBookingActivity a){
        this.activity = a;
    }

    @Override
    public void run() {

        activity.cvvInput.setFocusable(true);
        activity.cvvInput.setSelected(true);

        activity.showKeyboard(activity.cvvInput);
    }
}
