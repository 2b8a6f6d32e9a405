package com.dorsavia.passenger.model;

import com.dorsavia.passenger.util.JsonFields;

import utilslib.Log2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Driver position, ETA, vehicle and status as parsed from server json; instances come only from
 * fromJson.
 */
public class Driver {

	private GeoCoordinate location;
	private Integer timeToArriveInMinutes;
	private String name;
	private VehicleType vehicleType;
	private String status;

	/**
	 * Returns null when updateFromJson reports no change, so callers get either a populated driver
	 * or nothing.
	 */
	public static Driver fromJson(JSONObject json) {
		Driver driver = new Driver();
		// Inflate the driver from the json
		if (!driver.updateFromJson(json)) {
			return null;
		}
		// Return the populated object
		return driver;
	}

	/**
	 * An object without both "lat" and "lng" is rejected whole and returns false, even if other
	 * fields are present. Returns true if any field was applied.
	 */
	public boolean updateFromJson(JSONObject json) {
		boolean hasChanges = false;
		if (json != null) {
			// Do we have a valid object?
			if (json.has("lat") && json.has("lng")) {
				if (json.has("name")) {
					setName(JsonFields.getString(json, "name"));
					hasChanges = true;
				}

				// Check if we have a location
				if (json.has("lat") && json.has("lng")) {
					// Reads the coordinates from this same object, not from a nested "location"
					// field.
					setLocation(GeoCoordinate.fromJson(json));
					hasChanges = true;
				}
				// Check if the data contains the time to arrive to pick up
				if (json.has("time_to_arrive_in_minutes")) {
					// A non-integer "time_to_arrive_in_minutes" is logged and skipped; the other
					// fields are still applied.
					try {
						// Parse the value as a integer
						Integer timeToArrive = json.getInt("time_to_arrive_in_minutes");
						// Update the value and add a flag that data has changes
						if (setTimeToArriveInMinutes(timeToArrive)) {
							hasChanges = true;
						}
					}
					catch (JSONException e) {
						// Passed value may not be a integer
						Log2.debug("[updateFromJson] I was unable to convert the field " + "time_to_arrive_in_minutes" + " to a integer", e);
					}
				}
				// Check if the data contains the vehicle type
				if (json.has("vehicle_type")) {
					// Parse the vehicle type
					setVehicleType(VehicleType.fromJson(json.optJSONObject("vehicle_type")));
					// Mark as data containing changes
					hasChanges = true;
				}
				// Check data contains the status
				if (json.has("status")) {
					// Extract the status
					setStatus(JsonFields.getString(json, "status"));
					// Indicate data contains changes
					hasChanges = true;
				}
			}
			else {
				// Otherwise show a warning of the error
				Log2.warn("invalid json provided");
			}
		}
		return hasChanges;
	}

	public void setName(String value) {
		name = value;
	}

	public GeoCoordinate getLocation() {
		return location;
	}

	public void setLocation(GeoCoordinate value) {
		location = value;
	}

	public boolean hasTimeToArriveInMinutes() {
		return timeToArriveInMinutes != null;
	}

	public Integer getTimeToArriveInMinutes() {
		return timeToArriveInMinutes;
	}

	/**
	 * -1 is the "not found" marker and is always accepted. With no previous value, null is ignored
	 * and 0 or more is stored. With a previous value, null clears it, values above 0 replace it,
	 * and 0 or anything below -1 is ignored. Returns true only when something was stored.
	 */
	public boolean setTimeToArriveInMinutes(Integer value) {
		boolean hasChanges = false;
		// Check if the current instance contains a previous value
		if (hasTimeToArriveInMinutes()) {
			// Is the new value a null reference?
			if (value == null) {
				// Clear the current value
				timeToArriveInMinutes = value;
				Log2.debug("value cleared");
				// Indicate the new value is valid
				hasChanges = true;
			}

			// Is the value passed valid and not equal to the currently stored object?
			else if (value > 0 && !value.equals(timeToArriveInMinutes)) {
				timeToArriveInMinutes = value;
				Log2.debug("value changed");
				// Indicate the new value is valid
				hasChanges = true;
			}

			// Is the value passed marked as not found?
			else if (value == -1) {
				// Store the value passed in the object
				timeToArriveInMinutes = value;
				Log2.debug("[NEARBY DRIVER] setTimeToArriveMinutes set to -1 (aka not found)");
				// Indicate the new value is valid
				hasChanges = true;
			}

		}
		// If we don't have a previous value stored
		else {
			// Check if the new value is valid
			if (value != null && value >= 0) {
				timeToArriveInMinutes = value;
				Log2.debug("new value set");
				// Indicate the new value is valid
				hasChanges = true;
			}
			// Otherwise store the value as not found
			else if (value != null && value == -1) {
				timeToArriveInMinutes = value;
				Log2.debug("[NEARBY DRIVER] setTimeToArriveMinutes set to -1 (aka not found)");
				// Indicate the new value is valid
				hasChanges = true;
			}
		}
		// Return the flag to indicate of new changes
		return hasChanges;
	}

	public boolean hasStatus() {
		return status != null;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String value) {
		status = value;
	}

	public boolean hasVehicleType() {
		return vehicleType != null;
	}

	public VehicleType getVehicleType() {
		return vehicleType;
	}

	/**
	 * Returns true only when the stored type actually changes, compared with equals; setting null
	 * over null, or an equal type, returns false.
	 */
	public boolean setVehicleType(VehicleType value) {
		// Default to we have changes
		boolean hasChanges = true;
		// Check if we have a previous value stored
		if (hasVehicleType()) {
			// Check if we should clear the stored value
			if (value == null) {
				Log2.debug("value cleared");
				vehicleType = null;
			}
			// Otherwise check if both values are different
			else if (!vehicleType.equals(value)) {
				Log2.debug("value changed");
				vehicleType = value;
			}
			// Both values are the same
			else {
				// Indicate we don't have any new changes
				hasChanges = false;
			}
		}
		// No previous value exists
		else {
			// Check the new value is valid
			if (value != null) {
				Log2.debug("new value set");
				vehicleType = value;
			}
			// Otherwise indicate there is not new changes
			else {
				hasChanges = false;
			}
		}
		return hasChanges;
	}

	private Driver() {

	}

}
