package com.dorsavia.passenger;

import com.dorsavia.passenger.manager.AnalyticsManager;
import com.dorsavia.passenger.model.Booking;

/**
 * Reload the current booking and show it
 *
 */
class ShowBookingRunnable implements Runnable {

    final MainActivity activity;

    ShowBookingRunnable(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Reloads the booking by the id of activity.trackedBooking, which must be non-null when this
     * runs, then shows it.
     */
    @Override
    public void run() {
        Booking booking = AnalyticsManager.getInstance(activity).getBooking(activity.trackedBooking.getId());
        activity.startPayPalPayment(booking);
    }
}
