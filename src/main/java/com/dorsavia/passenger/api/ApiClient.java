/*
 * Builds the fleet API requests and hands them to RequestSender. Each public call puts its query
 * parameters in a map and its data in a JSON body. send then joins the fleet's API url and the
 * path through apiUrl and returns the request id, or null when there is no url. Fleet
 * authorization takes two calls, first the auth code and then the token, and both carry client
 * credentials from clientParams. Passenger calls add the account's access token as a query
 * parameter through tokenParams.
 */
package com.dorsavia.passenger.api;

import android.text.TextUtils;

import com.dorsavia.passenger.constant.CNetwork;
import com.dorsavia.passenger.constant.CNetwork.REQUEST_FORMAT;
import com.dorsavia.passenger.constant.CNetwork.REQUEST_TYPE;
import com.dorsavia.passenger.constant.CommonParams.PAYMENT_METHOD;
import com.dorsavia.passenger.model.FleetParams;
import com.dorsavia.passenger.model.Place;
import com.dorsavia.passenger.model.UserAccount;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utilslib.Log2;

/**
 * Requests to our fleet API. Each call builds an ApiRequest, hands it to AppController and returns
 * the request id, which comes back as ResponseEvent.requestId; null if it could not be started.
 * Calls made for a passenger send the passenger's access token, the others get the fleet access
 * token from AppController.
 */
public class ApiClient {

    /** Fleet authorization, step 1: an auth code for this app's client. Answer: auth_code. */
    public static Integer requestFleetAccessToken(FleetParams fleet, ResponseCallback callback) {
        // This is null when the fleet has no client id, so neither authorization step is sent
        // without one.
        Map<String, String> params = clientParams(fleet);
        if (params == null) {
            return null;
        }
        return send(REQUEST_TYPE.FAPI_AUTH_CODE, fleet, "fleet/v1/oauth/auth_code", params, null, callback);
    }

    /** Fleet authorization, step 2: the auth code exchanged for a fleet access token. Answer: access_token. */
    public static Integer requestFleetAccessToken(FleetParams fleet, String authCode, ResponseCallback callback) {
        Map<String, String> params = clientParams(fleet);
        if (params == null) {
            return null;
        }
        // The step 1 code is added to a fresh client parameter map, so nothing carries over
        // between requests.
        params.put("auth_code", authCode);
        return send(REQUEST_TYPE.FAPI_ACCESS_TOKEN, fleet, "fleet/v1/oauth/token", params, null, callback);
    }

    /** A new access token for the passenger in place of the given one. */
    public static Integer refreshAccessToken(FleetParams fleet, String accessToken, ResponseCallback callback) {
        // tokenParams would drop an empty token and send a refresh without access_token, so the
        // call stops here with null.
        if (TextUtils.isEmpty(accessToken)) {
            Log2.error("[API CLIENT] no access token to refresh");
            return null;
        }
        return send(REQUEST_TYPE.PAPI_TOKEN_REFRESH, fleet, "passenger/v1/token/refresh",
                tokenParams(accessToken), null, callback);
    }

    /** The fleet settings. Answer: settings. */
    public static Integer fetchFleetSettings(FleetParams fleet, ResponseCallback callback) {
        // Neither parameters nor a body are sent; the path alone selects the settings.
        return send(REQUEST_TYPE.FAPI_SETTINGS, fleet, "fleet/v1/settings", null, null, callback);
    }

    /**
     * Like fetchFleetSettings, this sends neither parameters nor a body.
     */
    public static Integer fetchVehicleTypes(FleetParams fleet, ResponseCallback callback) {
        return send(REQUEST_TYPE.FAPI_VEHICLE_TYPES, fleet, "fleet/v1/vehicle_types", null, null, callback);
    }

    /** Drivers around the point. Answer: drivers. */
    public static Integer fetchNearbyDrivers(FleetParams fleet, LatLng center, ResponseCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        // The coordinates go as decimal strings, e.g. 52.5 and 13.4 become lat=52.5 and lng=13.4;
        // center must not be null.
        params.put("lat", String.valueOf(center.latitude));
        params.put("lng", String.valueOf(center.longitude));
        return send(REQUEST_TYPE.FAPI_NEARBY_DRIVERS, fleet, "fleet/v1/drivers/nearby", params, null, callback);
    }

    /** Answer: the passenger's account with its access token. */
    public static Integer login(FleetParams fleet, String loginId, String password, ResponseCallback callback) {
        // The credentials go in the JSON body, not in the query parameters. A JSONException
        // returns null, the same result as a request that could not be sent.
        JSONObject body = new JSONObject();
        try {
            body.put("login_id", loginId);
            body.put("password", password);
        } catch (JSONException e) {
            return null;
        }
        return send(REQUEST_TYPE.PAPI_LOGIN, fleet, "passenger/v1/login", null, body, callback);
    }

    /** Answer: as login, the new passenger is logged in. */
    public static Integer register(FleetParams fleet, String firstName, String lastName, String email,
                                   String phone, String password, ResponseCallback callback) {
        // All five fields go in the body; none is checked here, so validation happens before this
        // call or on the server.
        JSONObject body = new JSONObject();
        try {
            body.put("first_name", firstName);
            body.put("last_name", lastName);
            body.put("email", email);
            body.put("phone", phone);
            body.put("password", password);
        } catch (JSONException e) {
            return null;
        }
        return send(REQUEST_TYPE.PAPI_REGISTER, fleet, "passenger/v1/register", null, body, callback);
    }

    /** Asks the server to e-mail a password change link. Answer: message. */
    public static Integer sendPasswordChangeEmail(FleetParams fleet, String email, ResponseCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
        } catch (JSONException e) {
            return null;
        }
        return send(REQUEST_TYPE.PAPI_PASSWORD_EMAIL, fleet, "passenger/v1/password/email", null, body, callback);
    }

    /** Answer: message. */
    public static Integer changePassword(FleetParams fleet, UserAccount account, String oldPassword,
                                         String newPassword, ResponseCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("old_password", oldPassword);
            body.put("new_password", newPassword);
        } catch (JSONException e) {
            return null;
        }
        // The passwords go in the body while the access token goes as a query parameter; account
        // must not be null.
        return send(REQUEST_TYPE.PAPI_PASSWORD_CHANGE, fleet, "passenger/v1/password",
                tokenParams(account.getAccessToken()), body, callback);
    }

    /** Answer: booking, as stored by the server. */
    public static Integer createBooking(FleetParams fleet, UserAccount account, JSONObject booking,
                                        ResponseCallback callback) {
        return send(REQUEST_TYPE.PAPI_BOOKING_CREATE, fleet, "passenger/v1/bookings",
                tokenParams(account.getAccessToken()), booking, callback);
    }

    /** Answer: bookings. */
    public static Integer fetchBookings(FleetParams fleet, UserAccount account, ResponseCallback callback) {
        return send(REQUEST_TYPE.PAPI_BOOKINGS, fleet, "passenger/v1/bookings",
                tokenParams(account.getAccessToken()), null, callback);
    }

    /** Answer: booking. */
    public static Integer fetchBooking(FleetParams fleet, UserAccount account, String bookingId,
                                       ResponseCallback callback) {
        // bookingId is appended to the path as is, e.g. abc targets passenger/v1/bookings/abc.
        return send(REQUEST_TYPE.PAPI_BOOKING, fleet, "passenger/v1/bookings/" + bookingId,
                tokenParams(account.getAccessToken()), null, callback);
    }

    /**
     * Sends the payment error message for the booking in the body, with the passenger's token as a
     * parameter.
     */
    public static Integer reportPaymentError(FleetParams fleet, UserAccount account, String bookingId,
                                             String message, ResponseCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("message", message);
        } catch (JSONException e) {
            return null;
        }
        return send(REQUEST_TYPE.PAPI_BOOKING_PAYMENT_ERROR, fleet,
                "passenger/v1/bookings/" + bookingId + "/payment_error",
                tokenParams(account.getAccessToken()), body, callback);
    }

    /** Sends PayPal's proof of payment for the booking; nobody waits for the answer. */
    public static Integer confirmPayPalPayment(FleetParams fleet, UserAccount account, JSONObject confirmation,
                                               String bookingId) {
        // callback is null, so the request is sent with nothing listening for its result.
        return send(REQUEST_TYPE.PAPI_PAYPAL_CONFIRM, fleet, "passenger/v1/bookings/" + bookingId + "/paypal",
                tokenParams(account.getAccessToken()), confirmation, null);
    }

    /**
     * Fare of a trip. Answer: fare.formatted_total_cost.
     *
     * @return the request id, -1 if it could not be started
     */
    public static int fetchFareEstimate(FleetParams fleet, Place pickup, Place dropoff, Long pickupTime,
                                        Integer loadDuration, String vehicleSubtype, PAYMENT_METHOD method,
                                        String promoCode, int luggage, int passengers, ResponseCallback callback) {
        JSONObject body = new JSONObject();
        try {
            // putOpt skips null values, so a missing pickup, dropoff, time, load duration, vehicle
            // type or voucher leaves its key out instead of sending JSON null.
            body.putOpt("pickup", (pickup != null) ? pickup.toJson() : null);
            body.putOpt("dropoff", (dropoff != null) ? dropoff.toJson() : null);
            body.putOpt("pickup_time", pickupTime);
            body.putOpt("load_duration", loadDuration);
            body.putOpt("vehicle_type", vehicleSubtype);
            // The method is read through getJsonValue, so it needs its own null check; a null
            // method leaves the key out like the optional fields.
            if (method != null) {
                body.put("payment_method", method.getJsonValue());
            }
            body.putOpt("voucher", promoCode);
            // luggage and passengers are primitives, so they are always sent, zero included.
            body.put("luggage", luggage);
            body.put("passengers", passengers);
        } catch (JSONException e) {
            return -1;
        }
        Integer id = send(REQUEST_TYPE.PAPI_LOCATIONS_FARE, fleet, "passenger/v1/locations/fare", null, body, callback);
        // Unlike the other calls this returns an int, so a null id from send becomes -1.
        return (id != null) ? id : -1;
    }

    /** Answer: the voucher's code and description; an unknown code is an error. */
    public static Integer validateVoucher(FleetParams fleet, String code, ResponseCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        // The code goes as a query parameter, and no passenger token is sent.
        params.put("code", code);
        return send(REQUEST_TYPE.PAPI_VOUCHER, fleet, "passenger/v1/vouchers", params, null, callback);
    }

    static Map<String, String> tokenParams(String accessToken) {
        Map<String, String> params = new HashMap<String, String>();
        // A missing token gives an empty map rather than null, so send always gets a map.
        if (!TextUtils.isEmpty(accessToken)) {
            params.put("access_token", accessToken);
        }
        return params;
    }

    private static Map<String, String> clientParams(FleetParams fleet) {
        // Only the client id is checked; the secret is copied as the fleet returns it and may be
        // null, which HashMap accepts.
        if (fleet == null || TextUtils.isEmpty(fleet.getClientId())) {
            Log2.error("[API CLIENT] no client id for the fleet authorization");
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("client_id", fleet.getClientId());
        params.put("client_secret", fleet.getClientSecret());
        return params;
    }

    /** Joins the fleet's API url and the path with one slash. */
    static String apiUrl(FleetParams fleet, String path) {
        // A missing fleet or url gives null, and send turns that into a logged, unsent request.
        if (fleet == null || TextUtils.isEmpty(fleet.getApiUrl())) {
            return null;
        }
        String base = fleet.getApiUrl();
        // One slash always separates the two parts: a base of x/api/ or x/api with
        // fleet/v1/settings gives x/api/fleet/v1/settings either way.
        return base.endsWith("/") ? base + path : base + "/" + path;
    }

    static Integer send(REQUEST_TYPE type, FleetParams fleet, String path, Map<String, String> params,
                        JSONObject body, ResponseCallback callback) {
        String url = apiUrl(fleet, path);
        if (url == null) {
            Log2.error("[API CLIENT] no api url, " + type + " not sent");
            return null;
        }
        // Every request here uses the JSON format with CNetwork's default timeout and retry count,
        // and the id RequestSender returns is passed straight back.
        return RequestSender.send(type, REQUEST_FORMAT.JSON, url, params, body, null,
                CNetwork.DEFAULT_TIMEOUT, CNetwork.DEFAULT_RETRY_COUNT, callback, null);
    }
}
