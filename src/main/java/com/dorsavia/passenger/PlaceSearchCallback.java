/*
 * Receives address suggestions for one search query and loads them into the search screen. Each
 * result is cast to PlaceSuggestion and its description collected. The descriptions are cached in
 * addressNames and shown through the adapter, while the raw result list is stored in suggestions
 * in the same order. A null or empty list is only logged. Progress is hidden on every path,
 * including errors.
 */
package com.dorsavia.passenger;

import com.dorsavia.passenger.api.AddressSearchListener;
import com.dorsavia.passenger.model.PlaceSuggestion;

import java.util.ArrayList;
import java.util.List;

class PlaceSearchCallback implements AddressSearchListener {
    final AddressSearchActivity activity;
    final String query;

    PlaceSearchCallback(AddressSearchActivity activity, String query) {
        this.activity = activity;
        this.query = query;
    }

    //  A single place search returns several results
    @Override
    public void onResults(List results) {
        try {
            // without results, can do nothing
            if (results == null || results.size() < 1) {
                // Returns early after hiding progress, leaving the previous suggestions and
                // adapter contents untouched.
                utilslib.Log2.info("No address results for the search: " + query);
                activity.hideProgress();
                return;
            }

            utilslib.Log2.debug("Received " + results.size() + " addresses");

            List<String> addresses = new ArrayList<String>();
            List<PlaceSuggestion> places = new ArrayList<PlaceSuggestion>();

            for (int i = 0; i < results.size(); i++) {
                // An element that is not a PlaceSuggestion throws ClassCastException, which the
                // catch below logs before addressNames or suggestions are changed.
                String currentAddress = ((PlaceSuggestion) results.get(i))
                        .getDescription();
                addresses.add(currentAddress);
            }

            // keep them in cache
            activity.addressNames = addresses.toArray(new String[addresses
                    .size()]);

            activity.suggestions = results;

            activity.adapter.clear();
            activity.adapter.addAll(addresses);
            activity.adapter.notifyDataSetChanged();
        } catch (Exception e) {
            utilslib.Log2.error("Error in acquiring addresses with Places search, e = " + e.getMessage());
        }

        // drop the "spinner"
        activity.hideProgress();
    }
}
