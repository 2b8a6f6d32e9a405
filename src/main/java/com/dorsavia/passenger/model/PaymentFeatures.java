/*
 * Reads a payment provider's credit card and test mode flags, each false when absent, and writes
 * them back. Unlike the other models here, toJson passes JSONException on to the caller.
 */
package com.dorsavia.passenger.model;

import com.dorsavia.passenger.util.JsonFields;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a payment provider supports. JSON: {"credit_card": true, "test_mode": false}.
 */
public class PaymentFeatures {

	private boolean creditCard = false;
	private boolean testMode = false;

	/**
	 * Returns null when json is null.
	 */
	public static PaymentFeatures fromJson(JSONObject json) {
		if (json == null) {
			return null;
		}
		PaymentFeatures features = new PaymentFeatures();
		// The fallback is false, so a missing key reads as unsupported.
		features.creditCard = JsonFields.getBoolean(json, "credit_card", false);
		features.testMode = JsonFields.getBoolean(json, "test_mode", false);
		return features;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("credit_card", creditCard);
		json.put("test_mode", testMode);
		return json;
	}
}
