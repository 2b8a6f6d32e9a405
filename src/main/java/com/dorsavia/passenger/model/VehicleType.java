package com.dorsavia.passenger.model;

import android.text.TextUtils;

import com.dorsavia.passenger.util.DebugLog;
import com.dorsavia.passenger.util.JsonFields;

import org.json.JSONException;
import org.json.JSONObject;

import utilslib.Log2;

/**
 * A kind of vehicle the fleet offers. JSON: {"id": "3", "subtype": "estate", "name": "Estate
 * car", "max_passengers": 4, "max_luggage": 3, "default": false}.
 * Subtype "any" stands for any vehicle; it is also the key of the fleet's vehicle icons.
 */
public class VehicleType {
	private String id;
	private String subtype;
	private String name;
	private Integer maxPassengers;
	private Integer maxLuggage;
	private boolean isDefault;

	/**
	 * The id a vehicle type JSON carries, or null when it has none.
	 */
	public static String getIdFromJson(JSONObject json) {
		return JsonFields.getString(json, "id");
	}

	/**
	 * Returns null when the JSON has no id.
	 */
	public static VehicleType fromJson(JSONObject json) {
		// Only an object whose id reads as non-null is accepted, and updateFromJson reads the same
		// key, so a type built here always starts with an id.
		if (getIdFromJson(json) == null) {
			Log2.warn("invalid json provided, cannot create vehicle type from it");
			return null;
		}
		VehicleType vehicleType = new VehicleType();
		vehicleType.updateFromJson(json);
		return vehicleType;
	}

	/**
	 * Applies the keys present; returns true when any value changed.
	 */
	public boolean updateFromJson(JSONObject json) {
		if (json == null) {
			return false;
		}
		// Change detection compares the serialised form before and after, so a field that toJson
		// does not write never counts as a change. If toJson fails on both sides, both strings are
		// "null" and the update reports no change.
		String before = String.valueOf(toJson());
		// Absent keys keep their previous values, so a partial object such as {"name": "Van"}
		// changes only the name.
		if (json.has("id")) {
			id = JsonFields.getString(json, "id");
		}
		if (json.has("subtype")) {
			subtype = JsonFields.getString(json, "subtype");
		}
		if (json.has("name")) {
			name = JsonFields.getString(json, "name");
		}
		if (json.has("max_passengers")) {
			maxPassengers = JsonFields.getInteger(json, "max_passengers");
		}
		if (json.has("max_luggage")) {
			maxLuggage = JsonFields.getInteger(json, "max_luggage");
		}
		if (json.has("default")) {
			// Here the fallback is false, not the previous value, so a present but unreadable flag
			// clears the default mark.
			isDefault = JsonFields.getBoolean(json, "default", false);
		}
		return !before.equals(String.valueOf(toJson()));
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("subtype", subtype);
			json.put("name", name);
			// org.json drops a key whose value is null, so an unknown capacity is left out rather
			// than written as 0. A round trip keeps unknown apart from 0.
			json.put("max_passengers", maxPassengers);
			json.put("max_luggage", maxLuggage);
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

	public boolean isDefault() {
		return isDefault;
	}

	public String getSubtype() {
		return subtype;
	}

	public boolean hasName() {
		return !TextUtils.isEmpty(name);
	}

	public String getName() {
		return name;
	}

	/**
	 * Passenger capacity; 0 when unknown.
	 */
	public int getMaxPassengers() {
		// Unknown and an explicit 0 both read as 0 here, and both make acceptsPassengers false.
		// Only hasPassengerCapacity tells them apart.
		return maxPassengers != null ? maxPassengers : 0;
	}

	/**
	 * Luggage capacity; 0 when unknown.
	 */
	public int getMaxLuggage() {
		return maxLuggage != null ? maxLuggage : 0;
	}

	public boolean hasPassengerCapacity() {
		return maxPassengers != null;
	}

	public boolean hasLuggageCapacity() {
		return maxLuggage != null;
	}

	public boolean acceptsPassengers() {
		return getMaxPassengers() > 0;
	}

	public boolean acceptsLuggage() {
		return getMaxLuggage() > 0;
	}
}
