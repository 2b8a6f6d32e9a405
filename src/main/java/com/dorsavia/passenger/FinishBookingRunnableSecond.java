package com.dorsavia.passenger;

import com.dorsavia.passenger.manager.AnalyticsManager;
import com.dorsavia.passenger.model.Booking;

/**
 * Reload the current booking and finish it
 *
 */
class FinishBookingRunnableSecond implements Runnable {

    final MainActivity activity;

    FinishBookingRunnableSecond(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Same as FinishBookingRunnable: reload the current booking by id, then finish it.
     */
    @Override
    public void run() {
        Booking booking = AnalyticsManager.getInstance(activity).getBooking(activity.trackedBooking.getId());
        activity.startPayUPayment(booking);
    }
}
