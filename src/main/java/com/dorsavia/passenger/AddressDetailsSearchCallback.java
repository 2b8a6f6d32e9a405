/*
 * Takes the result of a place-details lookup for a chosen suggestion and either returns it to the
 * address search screen or falls back to a text search. On success the place gets the suggestion's
 * description as its address, is serialized to JSON under the "asr_addr" extra, is set as
 * RESULT_OK, and the activity finishes with a slide animation. On a null result the same
 * suggestion goes to runAddressTextSearch instead.
 */
package com.dorsavia.passenger;

import android.app.Activity;
import android.content.Intent;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.api.AddressDetailsListener;
import com.dorsavia.passenger.model.Place;
import com.dorsavia.passenger.model.PlaceSuggestion;

import utilslib.Log2;

class AddressDetailsSearchCallback implements AddressDetailsListener {

    final AddressSearchActivity activity;
    final PlaceSuggestion       placeSuggestion;

    AddressDetailsSearchCallback(final AddressSearchActivity activity, final PlaceSuggestion placeSuggestion){
        this.activity = activity;
        this.placeSuggestion = placeSuggestion;
    }

    @Override
    public void onResult(Place details){
        try {
            activity.hideProgress();

            // A null result is not treated as an error: the text-search path gets a second try
            // with the same suggestion.
            if (details == null) {

                Log2.warn("[runAddressDetailsSearch] No detailed address results for the search: " + placeSuggestion.getDescription());
                Log2.debug("[runAddressDetailsSearch] we fallback to the Textsearch API");

                activity.runAddressTextSearch(placeSuggestion);
            } else {

                Log2.debug("[runAddressDetailsSearch] Received address details: " + details.toJson().toString());
                // The address is overwritten with the suggestion text, so the caller receives the
                // wording the user picked from the list.
                details.setAddress(placeSuggestion.getDescription());

                Intent returnIntent = new Intent();
                returnIntent.putExtra("asr_addr", details.toJson().toString());
                activity.setResult(Activity.RESULT_OK, returnIntent);
                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        }
        catch(Exception e){
            Log2.error("[runAddressDetailsSearch] failed");
        }
    }
}
