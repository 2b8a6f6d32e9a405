package com.dorsavia.passenger.event;

import android.location.Location;

/**
 * A new fix of the device location.
 */
public class LocationEvent {

	/**
	 * The Android Location of the fix, with its own time and accuracy.
	 */
	public final Location location;

	public LocationEvent(Location location) {
		this.location = location;
	}
}
