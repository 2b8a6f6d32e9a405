/*
 * Turns a driver JSON into a name, phone, picture URL and nested Vehicle and GeoCoordinate values,
 * with each nested type parsing its own sub-object. toJson writes the same keys back, adding the
 * nested ones only when their object is set.
 */
package com.dorsavia.passenger.model;

import android.text.TextUtils;

import com.dorsavia.passenger.util.JsonFields;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The driver assigned to a booking. JSON: {"name": "John", "phone": "+3612345678",
 * "picture_url": "http://…/driver.png", "vehicle": {Vehicle}, "location": {"lat": .., "lng": ..}}.
 */
public class DriverInfo {
	private String name;
	private String phone;
	private String pictureUrl;
	private Vehicle vehicle;
	private GeoCoordinate location;

	/**
	 * Returns null when the JSON is null.
	 */
	public static DriverInfo fromJson(JSONObject json) {
		if (json == null) {
			return null;
		}
		DriverInfo driver = new DriverInfo();
		driver.name = JsonFields.getString(json, "name");
		driver.phone = JsonFields.getString(json, "phone");
		driver.pictureUrl = JsonFields.getString(json, "picture_url");
		// optJSONObject yields null for a missing or non-object value, and Vehicle.fromJson then
		// returns null, so hasVehicle reports false.
		driver.vehicle = Vehicle.fromJson(json.optJSONObject("vehicle"));
		driver.location = GeoCoordinate.fromJson(json.optJSONObject("location"));
		return driver;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// Android's JSONObject.put removes the key when the value is null, so unset strings
			// are left out of the result.
			json.put("name", name);
			json.put("phone", phone);
			json.put("picture_url", pictureUrl);
			if (vehicle != null) {
				json.put("vehicle", vehicle.toJson());
			}
			if (location != null) {
				json.put("location", location.toJson());
			}
		}
		catch (JSONException e) {
			// Callers get null rather than a partly filled object.
			return null;
		}
		return json;
	}

	public boolean hasName() {
		return !TextUtils.isEmpty(name);
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public boolean hasPictureUrl() {
		return !TextUtils.isEmpty(pictureUrl);
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public boolean hasVehicle() {
		return vehicle != null;
	}

	public Vehicle getVehicle() {
		return vehicle;
	}

	public boolean hasLocation() {
		return location != null;
	}

	public GeoCoordinate getLocation() {
		return location;
	}
}
