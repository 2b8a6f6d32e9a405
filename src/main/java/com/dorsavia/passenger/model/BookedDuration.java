package com.dorsavia.passenger.model;

import com.dorsavia.passenger.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

import utilslib.Log2;

public class BookedDuration {

	private int bookedDurationMinutes;

	public BookedDuration() {
		bookedDurationMinutes = 0;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		// A JSONException cannot come from an int value here, so the null return is defensive.
		try {
			json.put("booked_duration_minutes", this.getBookedDurationMinutes());
		}
		catch (JSONException e) {
			Log2.warn("serialization failed");
			DebugLog.logException(e, "serialization failed");
			json = null;
		}

		return json;
	}

	/**
	 * Returns null when the key is absent. A non-numeric value becomes 0.
	 */
	public static BookedDuration fromJson(JSONObject json) {
		BookedDuration result = new BookedDuration();
		if (!result.updateFromJson(json)) {
			result = null;
		}
		return result;
	}

	/**
	 * Sets the properties of the instance from the provided JSON.
	 *
	 * @param json the JSON containing the properties
	 * @return TRUE if any of the properties has been changed, FALSE otherwise
	 */
	public boolean updateFromJson(JSONObject json) {
		boolean changed = false;

		if (json != null) {
			if (json.has("booked_duration_minutes")) {
				this.setBookedDurationMinutes(json.optInt("booked_duration_minutes"));
				changed = true;
			}
		}

		return changed;
	}

	public int getBookedDurationMinutes() {
		return this.bookedDurationMinutes;
	}

	public void setBookedDurationMinutes(int value) {
		this.bookedDurationMinutes = value;
	}
}
