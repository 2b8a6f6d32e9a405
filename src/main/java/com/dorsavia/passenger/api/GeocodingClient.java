package com.dorsavia.passenger.api;

import android.text.TextUtils;

import com.dorsavia.passenger.constant.CNetwork;
import com.dorsavia.passenger.constant.CNetwork.REQUEST_FORMAT;
import com.dorsavia.passenger.constant.CNetwork.REQUEST_TYPE;
import com.dorsavia.passenger.model.FleetParams;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import utilslib.Log2;

/**
 * Requests to Google's geocoding and places web API, at the base url of the fleet settings.
 * The answers go to the listeners on the main thread.
 */
public class GeocodingClient {

    /** The address at the point. */
    public static Integer reverseGeocode(FleetParams fleet, LatLng latLng, AddressDetailsListener listener) {
        Map<String, String> params = new HashMap<String, String>();
        // Locale.US keeps a dot as the decimal mark on every device. %f gives six decimals, so
        // 52.5 and 13.4 become "52.500000,13.400000".
        params.put("latlng", String.format(Locale.US, "%f,%f", latLng.latitude, latLng.longitude));
        return send(REQUEST_TYPE.GAPI_REVERSE_GEOCODE, fleet, "maps/api/geocode/json", params,
                new PlaceResponseCallback(listener, null));
    }

    /** Suggestions for the typed text, those near the point first; the point may be null. */
    public static Integer autocomplete(FleetParams fleet, String input, LatLng near, AddressSearchListener listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("input", input);
        if (near != null) {
            // Same fixed format as reverseGeocode. Without a point, no location parameter is sent.
            params.put("location", String.format(Locale.US, "%f,%f", near.latitude, near.longitude));
        }
        return send(REQUEST_TYPE.GAPI_AUTOCOMPLETE, fleet, "maps/api/place/autocomplete/json", params,
                new SuggestionResponseCallback(listener));
    }

    /** The place of a suggestion. */
    public static Integer placeDetails(FleetParams fleet, String placeId, AddressDetailsListener listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("placeid", placeId);
        return send(REQUEST_TYPE.GAPI_PLACE_DETAILS, fleet, "maps/api/place/details/json", params,
                new PlaceResponseCallback(listener, null));
    }

    /** The first place found for the text, those near the point first; the point may be null. */
    public static Integer textSearch(FleetParams fleet, String query, LatLng near, AddressTextListener listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("query", query);
        if (near != null) {
            params.put("location", String.format(Locale.US, "%f,%f", near.latitude, near.longitude));
        }
        return send(REQUEST_TYPE.GAPI_TEXT_SEARCH, fleet, "maps/api/place/textsearch/json", params,
                new PlaceResponseCallback(null, listener));
    }

    private static Integer send(REQUEST_TYPE type, FleetParams fleet, String path, Map<String, String> params,
                                ResponseCallback callback) {
        if (fleet == null || TextUtils.isEmpty(fleet.getGeocodingUrl())) {
            Log2.error("[GEOCODING CLIENT] no geocoding url, " + type + " not sent");
            return null;
        }
        String base = fleet.getGeocodingUrl();
        String url = base.endsWith("/") ? base + path : base + "/" + path;
        // Adds to the caller's map. The language is the device's default, as two or three letters.
        params.put("language", Locale.getDefault().getLanguage());
        // The client parameter is sent only for fleets that have a Google API client id.
        if (fleet.hasGoogleApiClientId()) {
            params.put("client", fleet.getGoogleApiClientId());
        }
        return RequestSender.send(type, REQUEST_FORMAT.JSON, url, params, null, null,
                CNetwork.DEFAULT_TIMEOUT, CNetwork.DEFAULT_RETRY_COUNT, callback, null);
    }
}
