package com.dorsavia.passenger.model;

import android.text.TextUtils;

import com.dorsavia.passenger.util.JsonFields;

import org.json.JSONObject;

/**
 * A promo code the server accepted. JSON (the voucher check answer, optionally wrapped in
 * "voucher"): {"code": "SUMMER", "description": "10% off", "valid": true}.
 */
public class Voucher {
	private String code;
	private String description;

	/**
	 * Returns null when the JSON has no code or says "valid": false.
	 */
	public static Voucher fromJson(JSONObject json) {
		// Both forms are accepted: {"voucher": {...}} is unwrapped, and an object without that key
		// is read directly.
		if (json != null && json.optJSONObject("voucher") != null) {
			json = json.optJSONObject("voucher");
		}
		// A missing "valid" counts as valid. Only a flag that reads as false rejects the voucher.
		if (json == null || !JsonFields.getBoolean(json, "valid", true)) {
			return null;
		}
		Voucher voucher = new Voucher();
		voucher.code = JsonFields.getString(json, "code");
		voucher.description = JsonFields.getString(json, "description");
		// Checked after reading, so a valid answer with an empty code still yields null.
		if (TextUtils.isEmpty(voucher.code)) {
			return null;
		}
		return voucher;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}
