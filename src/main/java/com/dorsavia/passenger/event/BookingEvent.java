package com.dorsavia.passenger.event;

import java.util.Set;

/**
 * Result of a booking request or news about stored bookings. bookingIds holds the ids of the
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
	public final Set<String> bookingIds;
	public final int requestId;

	public BookingEvent(TYPE type, Set<String> bookingIds, int requestId) {
		this.type = type;
		this.bookingIds = bookingIds;
		this.requestId = requestId;
	}

	/**
	 * The first booking id, or null when there is none.
	 */
	public String getBookingId() {
		// A null set and an empty set both give null.
		if (bookingIds == null || bookingIds.isEmpty()) {
			return null;
		}
		// With several ids, which one is returned depends on the set's iteration order.
		return bookingIds.iterator().next();
	}
}
