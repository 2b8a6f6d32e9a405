/*
 * Adapts an ApiRequest to Volley: the method comes from the request type, and the headers and JSON
 * body come from the ApiRequest. Both outcomes end in RequestSender.onAnswer. parseNetworkResponse
 * runs first and stores the status code that deliverResponse later reads, so the two share the
 * statusCode field. An error takes its status and body from the error's network response, or uses
 * 0 and an empty JSON object when there is none.
 */
package com.dorsavia.passenger.api;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The Volley request built from an ApiRequest. The answer, success or error, goes back to
 * RequestSender on the main thread.
 */
class VolleyJsonRequest extends Request<JSONObject> {

    final ApiRequest request;
    /** status code of the last parsed answer */
    private volatile int statusCode;

    VolleyJsonRequest(ApiRequest request, String url) {
        // No Volley error listener is given, because deliverError below is overridden and handles
        // failures itself.
        super(request.type.getMethod(), url, null);
        this.request = request;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Accept is put in first, so a header of the same name in the ApiRequest replaces it.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        if (request.headers != null) {
            headers.putAll(request.headers);
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (request.body == null) {
            return null;
        }
        try {
            return request.body.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // Kept in the field because Response.success carries only the parsed body, and
        // deliverResponse reads it later on the main thread.
        statusCode = response.statusCode;
        try {
            // answers are not cached
            return Response.success(RequestSender.parseBody(response), null);
        } catch (Exception e) {
            // A body that is not JSON turns into an error carrying the same response, so
            // deliverError reads the status again and passes an empty body.
            return Response.error(new VolleyError(response));
        }
    }

    @Override
    protected void deliverResponse(JSONObject json) {
        RequestSender.onAnswer(request, statusCode, json);
    }

    @Override
    public void deliverError(VolleyError error) {
        // Code 0 stands for a failure with no HTTP answer, such as a timeout.
        int code = 0;
        JSONObject json = new JSONObject();
        if (error.networkResponse != null) {
            code = error.networkResponse.statusCode;
            try {
                json = RequestSender.parseBody(error.networkResponse);
            } catch (Exception e) {
                // not JSON: the event carries an empty body
            }
        }
        RequestSender.onAnswer(request, code, json);
    }
}
