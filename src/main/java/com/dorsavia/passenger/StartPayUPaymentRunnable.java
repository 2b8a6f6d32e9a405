package com.dorsavia.passenger;

import com.dorsavia.passenger.manager.BookingManager;
import com.dorsavia.passenger.model.Booking;

/**
 * Reload the tracked booking and start its PayU payment
 *
 */
class StartPayUPaymentRunnable implements Runnable {
    final MainActivity activity;

    StartPayUPaymentRunnable(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Fetches a fresh copy of the tracked booking by id before starting its PayU payment;
     * trackedBooking must be set.
     */
    @Override
    public void run() {
        // A null trackedBooking throws NullPointerException here. The booking handed on comes from
        // BookingManager by id, not trackedBooking itself.
        Booking booking = BookingManager.getInstance(activity).getBooking(activity.trackedBooking.getId());
        activity.startPayUPayment(booking);
    }
}
