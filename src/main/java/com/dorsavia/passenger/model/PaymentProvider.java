package com.dorsavia.passenger.model;

import android.text.TextUtils;

import com.dorsavia.passenger.util.DebugLog;
import com.dorsavia.passenger.util.JsonFields;

import utilslib.Log2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payment provider with key, name and optional features.
 */
public class PaymentProvider {

	private String key = null;
	private String name = null;
	private PaymentFeatures features = null;

	/**
	 * Empty key or name is omitted. Returns null if serialization fails.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// Check if the has a key
			if (hasKey()) {
				json.put("key", getKey());
			}
			// Check if the has a name
			if (hasName()) {
				json.put("name", getName());
			}
			// Check if the has a features
			if (hasFeatures()) {
				json.put("features", getFeatures().toJson());
			}
		}
		catch (JSONException e) {
			Log2.warn("serialization failed");
			DebugLog.logException(e, "serialization failed");
			return null;
		}
		return json;
	}

	/**
	 * Returns null when none of "key", "name" or "features" is present.
	 */
	public static PaymentProvider fromJson(JSONObject json) {
		PaymentProvider provider = new PaymentProvider();
		// Parse the json and populate the details of the object
		if (!provider.updateFromJson(json)) {
			return null;
		}
		return provider;
	}

	/**
	 * A "features" value that is not an object still counts as a change, and the features are set
	 * from whatever PaymentFeatures.fromJson returns for null.
	 */
	public boolean updateFromJson(JSONObject json) {
		boolean hasChanges = false;
		if (json != null) {
			// Check if json contains a key
			if (json.has("key")) {
				// Store the key
				setKey(JsonFields.getString(json, "key"));
				// Set flag to mark json has changes
				hasChanges = true;
			}
			// Check if json contains a name
			if (json.has("name")) {
				// Store the name
				setName(JsonFields.getString(json, "name"));
				// Set flag to mark json has changes
				hasChanges = true;
			}
			// Check if json contains a features
			if (json.has("features")) {
				// Store the features
				setFeatures(PaymentFeatures.fromJson(json.optJSONObject("features")));
				// Set flag to mark json has changes
				hasChanges = true;
			}
		}
		return hasChanges;
	}

	public boolean hasKey() {
		return !TextUtils.isEmpty(key);
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public boolean hasName() {
		return !TextUtils.isEmpty(name);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean hasFeatures() {
		return features != null;
	}

	public PaymentFeatures getFeatures() {
		return features;
	}

	public void setFeatures(PaymentFeatures features) {
		this.features = features;
	}
}
