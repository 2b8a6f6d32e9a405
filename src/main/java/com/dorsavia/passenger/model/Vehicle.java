/*
 * Holds the plate number of a driver's vehicle, read from and written to a one-key JSON object.
 */
package com.dorsavia.passenger.model;

import android.text.TextUtils;

import com.dorsavia.passenger.util.JsonFields;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The car of an assigned driver. JSON: {"plate_number": "AB-123-C"}.
 */
public class Vehicle {
	private String plateNumber;

	/**
	 * Returns null when the JSON is null.
	 */
	public static Vehicle fromJson(JSONObject json) {
		if (json == null) {
			return null;
		}
		Vehicle vehicle = new Vehicle();
		vehicle.plateNumber = JsonFields.getString(json, "plate_number");
		return vehicle;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// A null plate number leaves the key out, because Android's JSONObject.put removes the
			// mapping for null.
			json.put("plate_number", plateNumber);
		}
		catch (JSONException e) {
			// When this returns null, DriverInfo.toJson stores no vehicle key, since putting null
			// removes it.
			return null;
		}
		return json;
	}

	public boolean hasPlateNumber() {
		return !TextUtils.isEmpty(plateNumber);
	}

	public String getPlateNumber() {
		return plateNumber;
	}
}
