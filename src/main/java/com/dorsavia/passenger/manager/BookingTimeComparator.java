package com.dorsavia.passenger.manager;

import com.dorsavia.passenger.model.Booking;

import java.util.Comparator;

/**
 * Orders bookings by pickup time, the latest first; bookings without one come last.
 */
class BookingTimeComparator implements Comparator<Booking> {

    @Override
    public int compare(Booking first, Booking second) {
        // Long.MIN_VALUE puts bookings without a time below every real time, so they sort last.
        // Two of them compare equal.
        long firstTime = first.hasPickupTime() ? first.getPickupTime() : Long.MIN_VALUE;
        long secondTime = second.hasPickupTime() ? second.getPickupTime() : Long.MIN_VALUE;
        // Comparing instead of subtracting avoids overflow: 5 - Long.MIN_VALUE does not fit in a
        // long.
        return firstTime < secondTime ? 1 : (firstTime > secondTime ? -1 : 0);
    }
}
