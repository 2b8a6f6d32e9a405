/*
 * Turns the answer of an autocomplete request into a list of suggestions and hands it to the
 * listener. On an error the listener gets null, not a list, while a successful answer with no
 * predictions gives an empty list, so callers can tell a failed lookup from one that found
 * nothing.
 */
package com.dorsavia.passenger.api;

import com.dorsavia.passenger.event.ResponseEvent;
import com.dorsavia.passenger.model.PlaceSuggestion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the predictions of an autocomplete answer into suggestions for the listener.
 */
class SuggestionResponseCallback extends ResponseCallback {

    final AddressSearchListener listener;

    SuggestionResponseCallback(AddressSearchListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onResponse(ResponseEvent event) {
        List<PlaceSuggestion> suggestions = null;
        if (!event.hasError()) {
            suggestions = new ArrayList<PlaceSuggestion>();
            JSONArray predictions = event.body.optJSONArray("predictions");
            // A missing "predictions" array ends the loop at once, and entries that
            // PlaceSuggestion.fromJson returns as null are left out, so three predictions with one
            // unreadable give two suggestions.
            for (int i = 0; predictions != null && i < predictions.length(); i++) {
                JSONObject prediction = predictions.optJSONObject(i);
                PlaceSuggestion suggestion = PlaceSuggestion.fromJson(prediction);
                if (suggestion != null) {
                    suggestions.add(suggestion);
                }
            }
        }
        listener.onResults(suggestions);
    }
}
