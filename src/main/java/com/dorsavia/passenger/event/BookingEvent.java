package com.dorsavia.passenger.event;

import java.util.Set;

/**
 * Result of a booking request or news about stored bookings. booking holds the ids of the
 * bookings concerned (null on ERROR); requestId is the id of the request that caused the event,
 * or -1 when no request did.
 */
public class BookingEvent {

	public enum TYPE {
		NEW,
		UPDATED,
		ETA_UPDATE,
		ERROR
	}

	public final TYPE type;
	public final Set<String> booking;
	public final int requestId;

	public BookingEvent(TYPE type, Set<String> booking, int requestId) {
		this.type = type;
		this.booking = booking;
		this.requestId = requestId;
	}

	/**
	 * The first booking id, or null when there is none.
	 */
	public String getBookingId() {
		if (booking == null || booking.isEmpty()) {
			return null;
		}
		return booking.iterator().next();
	}
}
