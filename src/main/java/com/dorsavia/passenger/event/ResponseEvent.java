package com.dorsavia.passenger.event;

import com.dorsavia.passenger.constant.CNetwork.REQUEST_TYPE;

import org.json.JSONObject;

/**
 * Answer to one API request. body is the parsed JSON answer (never null: an empty object when
 * the server sent none), requestId the id the request was given when sent, statusCode the HTTP
 * status (0 when no answer came). An error is a status outside 200-299 or a transport failure;
 * getErrorMessage gives the server's "message" text then.
 */
public class ResponseEvent {

	public final REQUEST_TYPE type;
	public final int requestId;
	public final int statusCode;
	public final JSONObject body;
	private final String errorMessage;

	public ResponseEvent(REQUEST_TYPE type, int requestId, int statusCode, JSONObject body, String errorMessage) {
		this.type = type;
		this.requestId = requestId;
		this.statusCode = statusCode;
		// A null body is replaced by an empty object, so readers never need to check for null.
		this.body = body != null ? body : new JSONObject();
		this.errorMessage = errorMessage;
	}

	public boolean hasError() {
		// Status 0 (no answer) and any 3xx count as errors: 204 is a success, 304 an error.
		return errorMessage != null || statusCode < 200 || statusCode > 299;
	}

	/**
	 * The server's message for this answer, or defaultMessage when it gave none.
	 */
	public String getErrorMessage(String defaultMessage) {
		if (errorMessage != null) {
			return errorMessage;
		}
		// An empty "message" is treated as absent, and defaultMessage is returned instead.
		String text = body.optString("message", null);
		if (text != null && text.length() > 0) {
			return text;
		}
		return defaultMessage;
	}
}
