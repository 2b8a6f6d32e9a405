package com.dorsavia.passenger.api;

import com.dorsavia.passenger.model.Place;

/**
 * Receives the place of a reverse geocoding or a place details lookup, null if none was found.
 */
public interface AddressDetailsListener {

    /**
     * Shared by GeocodingClient.reverseGeocode and placeDetails.
     */
    void onResult(Place place);
}
