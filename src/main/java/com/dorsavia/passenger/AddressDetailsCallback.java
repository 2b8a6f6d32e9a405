/*
 * Receives the result of an address-details lookup for a map point and, if the place has an
 * address, makes it the activity's pickup place at the coordinates that were looked up, then shows
 * that address on the booking button. The progress indicator is hidden first, whatever the
 * outcome. A null place is only logged, and an empty address shows the generic search hint
 * instead. Any exception raised while handling the result is logged and swallowed, so it never
 * reaches the caller of onResult.
 */
package com.dorsavia.passenger;

import android.text.TextUtils;

import com.cabmeapp.android.passenger.R;
import com.google.android.gms.maps.model.LatLng;
import com.dorsavia.passenger.api.AddressDetailsListener;
import com.dorsavia.passenger.model.Place;
import com.dorsavia.passenger.util.DebugLog;

/**
 * Handle the results from the address details
 *
 */
class AddressDetailsCallback implements AddressDetailsListener {

    final MainActivity activity;
    final LatLng latLng;

    AddressDetailsCallback(MainActivity activity, LatLng latLng) {
        this.activity = activity;
        this.latLng = latLng;
    }

    @Override
    public void onResult(Place place) {
        try {
            activity.hideProgress();

            if (place == null) {
                utilslib.Log2.info("No results for the address search at: "
                        + activity.centerLocation);
            } else {
                utilslib.Log2.debug("Received address details: "
                        + place.toJson().toString());
                String fullAddress = place.getAddress();

                if (!TextUtils.isEmpty(fullAddress)) {
                    // pickupPlace is only replaced when the place has a non-empty address, so an
                    // empty result keeps the previous selection.
                    synchronized (this) {
                        activity.pickupPlace = place;
                        // The location is overwritten with the stored latLng, so the pickup point
                        // is exactly the requested map coordinates rather than any location the
                        // place itself carried.
                        activity.pickupPlace
                                .setLocation(new com.dorsavia.passenger.model.GeoCoordinate(latLng.latitude,
                                        latLng.longitude));
                    }
                    // update address field
                    activity.bookingActionAddressButton.setText(fullAddress);
                } else {
                    // The button text is replaced by the generic hint, so an address from an
                    // earlier result no longer shows even though pickupPlace keeps it.
                    activity.bookingActionAddressButton.setText(activity.getLocalizedString(R.string.address_search_generic_hint));
                }
            }
        } catch (Exception e) {
            utilslib.Log2.error("place details failed");
            DebugLog.logException(e, "place details failed");
        }
    }
}
