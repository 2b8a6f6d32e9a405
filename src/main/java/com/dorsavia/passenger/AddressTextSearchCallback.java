/*
 * Handles the text-search fallback result for a place suggestion in the same way as the details
 * callback, but with no further fallback. A non-null place gets the suggestion's description as
 * its address. It is then returned as JSON in the "asr_addr" extra with RESULT_OK before the
 * activity finishes and slides out.
 */
package com.dorsavia.passenger;

import android.app.Activity;
import android.content.Intent;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.api.AddressTextListener;
import com.dorsavia.passenger.model.Place;
import com.dorsavia.passenger.model.PlaceSuggestion;

import utilslib.Log2;

class AddressTextSearchCallback implements AddressTextListener {

    final AddressSearchActivity activity;
    final PlaceSuggestion       placeSuggestion;

    AddressTextSearchCallback(final AddressSearchActivity activity, PlaceSuggestion placeSuggestion){
        this.activity = activity;
        this.placeSuggestion = placeSuggestion;
    }

    @Override
    public void onResult(Place details){
        try {
            activity.hideProgress();

            // On null only a warning is logged, and the activity stays open with progress hidden
            // and no result set.
            if (details == null) {
                Log2.warn("[runAddressTextSearch] No detailed address results for the search: " + placeSuggestion.getDescription());
            } else {
                Log2.debug("[runAddressTextSearch] Received address details: " + details.toJson().toString());
                details.setAddress(placeSuggestion.getDescription());

                Intent returnIntent = new Intent();
                returnIntent.putExtra("asr_addr", details.toJson().toString());
                activity.setResult(Activity.RESULT_OK, returnIntent);
                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        }
        catch(Exception e){
            Log2.error("failed");
        }
    }
}
