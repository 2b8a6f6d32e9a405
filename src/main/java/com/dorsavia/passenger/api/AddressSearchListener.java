package com.dorsavia.passenger.api;

import com.dorsavia.passenger.model.PlaceSuggestion;

import java.util.List;

/**
 * Receives the suggestions for a typed address, null if the search failed.
 */
public interface AddressSearchListener {

    /**
     * Used by GeocodingClient.autocomplete. Implementers must handle null apart from an empty
     * list.
     */
    void onResults(List<PlaceSuggestion> results);
}
