package com.dorsavia.passenger.api;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.constant.CNetwork.REQUEST_FORMAT;
import com.dorsavia.passenger.constant.CNetwork.REQUEST_TYPE;
import com.dorsavia.passenger.event.ResponseEvent;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utilslib.Log2;

/**
 * Turns ApiRequests into Volley requests and their answers into ResponseEvents.
 */
public class RequestSender {

    /** error code of our API for an expired or unknown user access token */
    static final String ERROR_EXPIRED_TOKEN = "expired_token";
    /** error code of our API for a fleet access token it does not accept */
    static final String ERROR_INVALID_FLEET_TOKEN = "invalid_fleet_token";

    /**
     * Builds an ApiRequest and hands it to AppController, which sends it or parks it until a
     * token is ready.
     *
     * @return the id of the request
     */
    public static int send(REQUEST_TYPE type, REQUEST_FORMAT format, String url,
                           Map<String, String> params, JSONObject body, Map<String, String> headers,
                           int timeout, int retries, ResponseCallback callback, Object tag) {
        // The id is read after queueing; it is the requestId that the ResponseEvent for this
        // request will carry.
        ApiRequest request = new ApiRequest(type, format, url, params, body, headers,
                timeout, retries, callback, tag);
        AppController.getInstance().addToRequestQueue(request);
        return request.id;
    }

    /**
     * The parameters go in the query string for every method; the body, if any, is JSON. A path
     * joined with a doubled slash (an api url ending in "/" and a path starting with one) is sent
     * with a single one.
     */
    public static Request buildRequest(ApiRequest request) throws UnsupportedEncodingException {
        StringBuilder url = new StringBuilder(request.url.replaceAll("(?<=[^:/])/{2,}", "/"));
        // If the url already has a query, the params are joined with '&'. For example, ".../x?a=1"
        // plus b=2 gives ".../x?a=1&b=2".
        char separator = request.url.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, String> param : request.params.entrySet()) {
            // A param with a null value is left out of the url entirely rather than sent empty.
            if (param.getValue() == null) {
                continue;
            }
            // URLEncoder uses form encoding, so a space is sent as '+'.
            url.append(separator)
                    .append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            separator = '&';
        }

        VolleyJsonRequest volleyRequest = new VolleyJsonRequest(request, url.toString());
        // The timeout is in seconds and Volley wants milliseconds: 30 gives 30000. A retries value
        // of 0 means a single attempt.
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(request.timeout * 1000, request.retries,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        volleyRequest.setShouldCache(false);
        if (request.tag != null) {
            // The tag lets callers cancel this request through the queue by tag.
            volleyRequest.setTag(request.tag);
        }
        return volleyRequest;
    }

    /**
     * An empty or blank answer gives an empty object, so the event body is never null. Text that
     * is not JSON throws JSONException.
     */
    static JSONObject parseBody(NetworkResponse response) throws UnsupportedEncodingException, JSONException {
        if (response.data == null || response.data.length == 0) {
            return new JSONObject();
        }
        String text = new String(response.data, "UTF-8");
        if (text.trim().length() == 0) {
            return new JSONObject();
        }
        return new JSONObject(text);
    }

    /**
     * Runs on the main thread for every answer. When our API rejects the token of the request,
     * AppController gets the event first, so it can park the request until a new token arrives;
     * a parked request's callback waits for the answer of the retry.
     */
    static void onAnswer(ApiRequest request, int statusCode, JSONObject body) {
        // errorMessage is null here, so hasError depends on the status alone; status 0 counts as
        // an error.
        ResponseEvent event = new ResponseEvent(request.type, request.id, statusCode, body, null);
        boolean parked = false;

        // Only errors from our API are checked for token codes. Token requests are left out so a
        // rejected refresh never waits on itself.
        if (event.hasError() && request.type.isOurApi() && !isTokenRequest(request.type)) {
            String code = body.optString("error", null);
            if (ERROR_EXPIRED_TOKEN.equals(code)) {
                Log2.info("request " + request.id + " rejected, user access token expired");
                // True means AppController has taken the request and will send it again once a
                // token is ready.
                parked = AppController.getInstance().refreshUserAccessToken(event);
            } else if (ERROR_INVALID_FLEET_TOKEN.equals(code)) {
                Log2.info("request " + request.id + " rejected, fleet access token not accepted");
                parked = AppController.getInstance().fetchFleetAccessToken(event);
            }
        }

        // The bus gets every answer, even a parked one, and always before the callback runs.
        EventBus.getDefault().post(event);

        // A parked request's callback is skipped here; it runs with the answer of the retry.
        if (!parked && request.callback != null) {
            request.callback.onResponse(event);
        }
    }

    /** The token requests themselves are never parked behind a token. */
    private static boolean isTokenRequest(REQUEST_TYPE type) {
        return type == REQUEST_TYPE.FAPI_AUTH_CODE
                || type == REQUEST_TYPE.FAPI_ACCESS_TOKEN
                || type == REQUEST_TYPE.PAPI_TOKEN_REFRESH;
    }
}
