package com.dorsavia.passenger.event;

import com.google.android.gms.maps.model.LatLng;

/**
 * The map centre moved to location.
 */
public class CenterLocationEvent {

	/**
	 * Latitude and longitude in degrees, as the Google Maps LatLng holds them.
	 */
	public final LatLng location;

	public CenterLocationEvent(LatLng location) {
		this.location = location;
	}
}
