package com.dorsavia.passenger;

import com.dorsavia.passenger.manager.AnalyticsManager;
import com.dorsavia.passenger.model.Booking;

/**
 * Reload the current booking and finish it
 *
 */
class FinishBookingRunnable implements Runnable {
    final MainActivity activity;

    FinishBookingRunnable(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Fetches a fresh copy of the current booking by id before finishing it; trackedBooking must
     * be set.
     */
    @Override
    public void run() {
        Booking booking = AnalyticsManager.getInstance(activity).getBooking(activity.trackedBooking.getId());
        activity.startPayUPayment(booking);
    }
}
