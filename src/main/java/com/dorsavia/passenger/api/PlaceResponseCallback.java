package com.dorsavia.passenger.api;

import com.dorsavia.passenger.event.ResponseEvent;
import com.dorsavia.passenger.model.Place;

/**
 * Reads the first place of a geocoding or places answer and hands it to the listener.
 */
class PlaceResponseCallback extends ResponseCallback {

    final AddressDetailsListener detailsListener;
    final AddressTextListener textListener;

    PlaceResponseCallback(AddressDetailsListener detailsListener, AddressTextListener textListener) {
        this.detailsListener = detailsListener;
        this.textListener = textListener;
    }

    @Override
    protected void onResponse(ResponseEvent event) {
        // place stays null on an error or a non-OK status, but a listener is still called and must
        // accept null.
        Place place = null;
        // "ZERO_RESULTS" and the other statuses carry no place
        if (!event.hasError() && "OK".equals(event.body.optString("status"))) {
            place = Place.fromJson(event.body);
        }
        // One of the two listeners must be set. When both are set, only detailsListener is called.
        if (detailsListener != null) {
            detailsListener.onResult(place);
        } else {
            textListener.onResult(place);
        }
    }
}
