package com.dorsavia.passenger.model;

import com.google.android.gms.maps.model.LatLng;
import com.dorsavia.passenger.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

import utilslib.Log2;

/**
 * Represents a geocoordinate structure which consists of a latitude and a longitude.
 */
public class GeoCoordinate {
	private double latitude;
	private double longitude;

	/**
	 * Used only by fromJson, where latitude and longitude start at 0 until the JSON sets them.
	 */
	private GeoCoordinate() {
	}

	public GeoCoordinate(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Returns null when the JSON is null or has neither "lat" nor "lng". A coordinate with only
	 * one of these keeps 0 for the missing one.
	 */
	public static GeoCoordinate fromJson(JSONObject json) {
		GeoCoordinate result = new GeoCoordinate();
		if (!result.updateFromJson(json)) {
			result = null;
		}
		return result;
	}

	/**
	 * Serializes the instance into JsonObject
	 * @return the JsonObject when serialized successfully, NULL otherwise
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("lat", this.getLatitude());
			json.put("lng", this.getLongitude());
		}
		catch (JSONException e) {
			Log2.warn("serialization failed");
			DebugLog.logException(e, "serialization failed");
			json = null;
		}

		return json;
	}

	/**
	 * Converts the instance to LatLng
	 * @return LatLng object
	 */
	public LatLng toLatLng() {
		return new LatLng(latitude, longitude);
	}

	/**
	 * Sets the properties of the instance from the provided JSON.
	 * @param json the JSON containing the properties
	 * @return TRUE if any of the properties has been changed, FALSE otherwise
	 */
	public boolean updateFromJson(JSONObject json) {
		boolean changed = false;

		if (json != null) {
			if (json.has("lat")) {
				// A present but non-numeric value becomes NaN rather than failing.
				this.setLatitude(json.optDouble("lat"));
				changed = true;
			}
			if (json.has("lng")) {
				this.setLongitude(json.optDouble("lng"));
				changed = true;
			}
		}

		return changed;
	}

	/**
	 * Returns the latitude of the coordinates.
	 *
	 * @return double containing the latitude
	 */
	public double getLatitude() {
		return this.latitude;
	}

	/**
	 * Sets the latitude of the coordinates.
	 *
	 * @param value the new latitude of the coordinate
	 */
	public void setLatitude(double value) {
		this.latitude = value;
	}

	/**
	 * Returns the longitude of the coordinates.
	 *
	 * @return double containing the longitude
	 */
	public double getLongitude() {
		return this.longitude;
	}

	/**
	 * Sets the longitude of the coordinates.
	 *
	 * @param value the new longitude of the coordinate
	 */
	public void setLongitude(double value) {
		this.longitude = value;
	}
}
