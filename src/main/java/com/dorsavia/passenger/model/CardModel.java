package com.dorsavia.passenger.model;

import android.text.TextUtils;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.util.DebugLog;
import com.dorsavia.passenger.util.JsonFields;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import utilslib.Log2;

/**
 * A stored payment card. JSON: {"id": "c1", "token": "tok_…", "holder_name": "Ann Lee", "number":
 * "**** **** **** 1111", "expiry_month": 12, "expiry_year": 2030, "default":
 * false}. "default" is the local choice of the card and round-trips through toJson.
 */
public class CardModel {
	private String id;
	private String token;
	private String name;
	private String number;
	private Integer expiryMonth;
	private Integer expiryYear;
	private boolean isDefault;

	/**
	 * The card id a card JSON carries, or null when it has none.
	 */
	public static String getIdFromJson(JSONObject json) {
		return JsonFields.getString(json, "id");
	}

	/**
	 * Returns null when the JSON has no id.
	 */
	public static CardModel fromJson(JSONObject json) {
		// A card without an id is rejected. Every other key may be missing.
		if (getIdFromJson(json) == null) {
			Log2.warn("invalid json provided, cannot create card from it");
			return null;
		}
		CardModel card = new CardModel();
		card.updateFromJson(json);
		return card;
	}

	/**
	 * Applies the keys present; returns true when any known key was present, changed or not.
	 */
	public boolean updateFromJson(JSONObject json) {
		// Like Booking, a key present with an unchanged value still counts as a change.
		boolean hasChanges = false;
		if (json == null) {
			return false;
		}
		if (json.has("id")) {
			id = JsonFields.getString(json, "id");
			hasChanges = true;
		}
		if (json.has("token")) {
			token = JsonFields.getString(json, "token");
			hasChanges = true;
		}
		if (json.has("holder_name")) {
			name = JsonFields.getString(json, "holder_name");
			hasChanges = true;
		}
		if (json.has("number")) {
			number = JsonFields.getString(json, "number");
			hasChanges = true;
		}
		if (json.has("expiry_month")) {
			expiryMonth = JsonFields.getInteger(json, "expiry_month");
			hasChanges = true;
		}
		if (json.has("expiry_year")) {
			expiryYear = JsonFields.getInteger(json, "expiry_year");
			hasChanges = true;
		}
		if (json.has("default")) {
			// A missing or unreadable "default" reads as false.
			isDefault = JsonFields.getBoolean(json, "default", false);
			hasChanges = true;
		}
		return hasChanges;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("token", token);
			json.put("holder_name", name);
			json.put("number", number);
			json.put("expiry_month", expiryMonth);
			json.put("expiry_year", expiryYear);
			// isDefault is always written. Null fields above are dropped by put.
			json.put("default", isDefault);
		}
		catch (JSONException e) {
			Log2.warn("serialization failed");
			DebugLog.logException(e, "serialization failed");
			json = null;
		}
		return json;
	}

	public String getId() {
		return id;
	}

	public String getToken() {
		return token;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	/**
	 * True once the last day of the expiry month has passed; a card without expiry never expires.
	 */
	public boolean isExpired() {
		if (expiryMonth == null || expiryYear == null) {
			return false;
		}
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so the +1 gives 1–12 to match expiry_month. For example,
		// with expiry 12/2030 the card is valid through December 2030 and is expired in January
		// 2031. A two-digit year such as 30 compares as less than the current year and reads as
		// expired.
		int month = now.get(Calendar.MONTH) + 1;
		return expiryYear < year || (expiryYear == year && expiryMonth < month);
	}

	public boolean hasName() {
		return !TextUtils.isEmpty(name);
	}

	public String getName() {
		return name;
	}

	public boolean hasNumber() {
		return !TextUtils.isEmpty(number);
	}

	public String getNumber() {
		return number;
	}

	/**
	 * Picture of the card; one generic picture serves every card.
	 */
	public int getIconResId() {
		return R.drawable.ic_credit_card_generic_black;
	}

	/**
	 * The masked number, else the name, for the card button.
	 */
	public String getDisplayName() {
		// An empty number falls back to the name, which may itself be null.
		if (hasNumber()) {
			return number;
		}
		return name;
	}
}
