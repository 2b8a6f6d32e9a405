package com.dorsavia.passenger.model;

import android.text.TextUtils;

import com.dorsavia.passenger.util.DebugLog;
import com.dorsavia.passenger.util.JsonFields;

import org.json.JSONException;
import org.json.JSONObject;

import utilslib.Log2;

/**
 * An amount of money with its ISO 4217 currency code: a fare estimate or a booking price.
 * JSON: {"amount": 12.5, "currency": "EUR"}.
 */
public class Fare {
	private double amount;
	private String currency;

	public Fare(double amount, String currency) {
		this.amount = amount;
		this.currency = currency;
	}

	/**
	 * Returns null when the JSON is null or has no "amount".
	 */
	public static Fare fromJson(JSONObject json) {
		if (json == null || !json.has("amount")) {
			return null;
		}
		// A present but null or non-numeric "amount" becomes 0 rather than making the fare null. A
		// missing currency stays null.
		return new Fare(json.optDouble("amount", 0), JsonFields.getString(json, "currency"));
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// A NaN or infinite amount makes put throw, so toJson logs and returns null.
			// Booking.toJson then leaves out "fare" or "price".
			json.put("amount", amount);
			if (hasCurrency()) {
				json.put("currency", currency);
			}
		}
		catch (JSONException e) {
			Log2.warn("serialization failed");
			DebugLog.logException(e, "serialization failed");
			json = null;
		}
		return json;
	}

	public double getAmount() {
		return amount;
	}

	public boolean hasCurrency() {
		return !TextUtils.isEmpty(currency);
	}

	public String getCurrency() {
		return currency;
	}
}
