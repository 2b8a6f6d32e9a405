package com.dorsavia.passenger;

import com.dorsavia.passenger.manager.BookingManager;
import com.dorsavia.passenger.model.Booking;

/**
 * Reload the tracked booking and start its PayPal payment
 *
 */
class StartPayPalPaymentRunnable implements Runnable {

    final MainActivity activity;

    StartPayPalPaymentRunnable(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Reloads the booking by the id of activity.trackedBooking, which must be non-null when this
     * runs, then starts its PayPal payment.
     */
    @Override
    public void run() {
        // A null trackedBooking throws NullPointerException here. The payment gets the booking
        // BookingManager holds for that id, not trackedBooking itself.
        Booking booking = BookingManager.getInstance(activity).getBooking(activity.trackedBooking.getId());
        activity.startPayPalPayment(booking);
    }
}
