/*
 * Polls the booking named by manager.trackedBookingId on the app handler: each run refreshes it
 * and posts itself again after TRACKING_PERIOD_MS, and polling ends once the id is null.
 */
package com.dorsavia.passenger.manager;

import android.os.Handler;

import com.dorsavia.passenger.AppController;

/**
 * Refreshes the tracked booking and schedules the next refresh while one is tracked.
 */
class BookingTrackingPoller implements Runnable {
    final BookingManager manager;

    BookingTrackingPoller(BookingManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        Handler handler = AppController.getInstance().getHandler();
        // Dropping any queued run first means a direct or extra call does not leave two polls
        // pending.
        handler.removeCallbacks(BookingTrackingPoller.this);

        String bookingId = manager.trackedBookingId;
        if (bookingId != null) {
            manager.refreshBooking(bookingId);
            handler.postDelayed(BookingTrackingPoller.this, BookingManager.TRACKING_PERIOD_MS);
        }
    }
}
