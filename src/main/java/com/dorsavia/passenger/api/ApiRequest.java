package com.dorsavia.passenger.api;

import com.dorsavia.passenger.constant.CNetwork.REQUEST_FORMAT;
import com.dorsavia.passenger.constant.CNetwork.REQUEST_TYPE;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * One API request as it is kept by AppController: everything needed to build the Volley request
 * again, so a request parked for a token can be sent later with the same id and callback.
 */
public class ApiRequest {

    /**
     * Shared by all requests and incremented atomically, so ids are unique across threads. They
     * start again at 1 in each process.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);

    /** unique id, reported back as ResponseEvent.requestId */
    public final int id;
    /** kind of the request: HTTP method and how it is authorized */
    public final REQUEST_TYPE type;
    public final REQUEST_FORMAT format;
    /** URL without the query string */
    public final String url;
    /** query parameters; the access token goes here as "access_token" */
    public final Map<String, String> params;
    /** JSON body, or null */
    public final JSONObject body;
    /** extra HTTP headers, or null */
    public final Map<String, String> headers;
    /** timeout in seconds */
    public final int timeout;
    /**
     * Retry count passed on with the request.
     */
    public final int retries;
    final ResponseCallback callback;
    /**
     * Passed through unchanged; this class never reads it.
     */
    final Object tag;

    public ApiRequest(REQUEST_TYPE type, REQUEST_FORMAT format, String url, Map<String, String> params,
                      JSONObject body, Map<String, String> headers, int timeout, int retries,
                      ResponseCallback callback, Object tag) {
        this.id = nextId.getAndIncrement();
        this.type = type;
        this.format = format;
        this.url = url;
        // A null map becomes an empty one, so replaceAccessToken never meets null. A given map is
        // kept and changed in place.
        this.params = (params != null) ? params : new HashMap<String, String>();
        this.body = body;
        this.headers = headers;
        this.timeout = timeout;
        this.retries = retries;
        this.callback = callback;
        this.tag = tag;
    }

    /**
     * Puts the new user access token in place of the old one. A request without an access token
     * is left as it is and counts as done.
     */
    public boolean replaceAccessToken(String token) {
        if (!params.containsKey("access_token")) {
            return true;
        }
        // A token is needed here. Without a new one the old token stays and false is returned.
        if (token == null) {
            return false;
        }
        params.put("access_token", token);
        return true;
    }
}
