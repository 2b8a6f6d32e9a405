package com.dorsavia.passenger.api;

import com.dorsavia.passenger.model.Place;

/**
 * Receives the first place of a text search, null if none was found.
 */
public interface AddressTextListener {

    /**
     * Used by GeocodingClient.textSearch, whose callback holds it in the second slot.
     */
    void onResult(Place place);
}
