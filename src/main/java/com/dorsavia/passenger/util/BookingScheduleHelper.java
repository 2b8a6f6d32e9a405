package com.dorsavia.passenger.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.dorsavia.passenger.model.FleetParams;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The window in which a pickup may be booked, taken from the fleet settings when built: from
 * now plus the fleet's pickup offset (mobile "pickup_time_offset_minutes") to now plus its
 * maximum advance (mobile "pickup_max_ahead_minutes").
 */
public class BookingScheduleHelper {

	/**
	 * All three times are fixed when the helper is built, so a helper kept for a while still uses
	 * the window from that moment.
	 */
	private final long now;
	private final long earliestAllowed;
	private final long latestAllowed;

	public BookingScheduleHelper(FleetParams fleetParams) {
		now = System.currentTimeMillis();
		// A negative setting counts as zero, and without FleetParams both limits are just now.
		int offsetMinutes = fleetParams != null ? Math.max(0, fleetParams.getPickupTimeOffsetMinutes()) : 0;
		int maxAheadMinutes = fleetParams != null ? Math.max(0, fleetParams.getPickupMaxAheadMinutes()) : 0;
		earliestAllowed = now + TimeUnit.MINUTES.toMillis(offsetMinutes);
		// Never before earliestAllowed, so the window is never empty: offset 30 and max ahead 10
		// give latest = earliest = now + 30 min.
		latestAllowed = Math.max(earliestAllowed, now + TimeUnit.MINUTES.toMillis(maxAheadMinutes));
	}

	/**
	 * True when the user may choose a pickup time, i.e. the window is not a single moment;
	 * otherwise the pickup is the earliest allowed time.
	 */
	public boolean isPickupTimeSelectable() {
		return latestAllowed > earliestAllowed;
	}

	/**
	 * True when the window reaches past the day of the earliest allowed time, so the date must be
	 * chosen as well as the time.
	 */
	public boolean isPickupDateSelectable() {
		// Compares calendar days in the default time zone, so a window from 23:00 to 01:00 the
		// next day makes the date selectable.
		return startOfDay(latestAllowed) > startOfDay(earliestAllowed);
	}

	/**
	 * True when the date is chosen on its own (isPickupDateSelectable), so picking a time never
	 * moves the pickup to another day.
	 */
	public boolean isLocked() {
		return isPickupDateSelectable();
	}

	public long getEarliestAllowed() {
		return earliestAllowed;
	}

	public long getLatestAllowed() {
		return latestAllowed;
	}

	/**
	 * True when time lies inside the window, ends included.
	 */
	public boolean isAllowed(long time) {
		return time >= earliestAllowed && time <= latestAllowed;
	}

	/**
	 * True when time falls on a later calendar day than today.
	 */
	public boolean isAfterToday(long time) {
		// Measured against the time the helper was built, not the current clock.
		return startOfDay(time) > startOfDay(now);
	}

	/**
	 * Time of day in the user's 12/24 h format. forButton is true for button labels and false for
	 * message texts; both read the same.
	 */
	public String formatTime(Context context, long time, boolean forButton) {
		return DateFormat.getTimeFormat(context).format(new Date(time));
	}

	/**
	 * Date text; for a button label the weekday is shown in short.
	 */
	public String formatDate(Context context, long time, boolean forButton) {
		int flags = DateUtils.FORMAT_SHOW_DATE;
		if (forButton) {
			flags |= DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL;
		}
		return DateUtils.formatDateTime(context, time, flags);
	}

	/**
	 * Midnight of the given time's day in the default time zone.
	 */
	private static long startOfDay(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
}
