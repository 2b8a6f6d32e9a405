package com.dorsavia.passenger.model;

import android.text.TextUtils;

import com.dorsavia.passenger.util.JsonFields;

import org.json.JSONObject;

import utilslib.Log2;

public class PlaceSuggestion {

	private String description;
	private String placeId;

	private PlaceSuggestion() {
	}

	/**
	 * Returns null unless the JSON sets at least one key and both description and place_id end up
	 * non-empty.
	 */
	public static PlaceSuggestion fromJson(JSONObject json) {
		PlaceSuggestion result = new PlaceSuggestion();
		if (result.updateFromJson(json)) {
			if (!result.isValid()) {
				Log2.warn("Wasn't able to create object from the provided json:\n"+json);
				result = null;
			}
		}
		else {
			Log2.warn("invalid json provided, cannot create instance from it");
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
			if (json.has("description")) {
				this.setDescription(JsonFields.getString(json, "description"));
				changed = true;
			}

			if (json.has("place_id")) {
				this.setPlaceId(JsonFields.getString(json, "place_id"));
				changed = true;
			}
		}

		return changed;
	}

	/**
	 * Verifies if any of the required properties is not present and if so returns FALSE.
	 *
	 * @return TRUE if all the required properties are present, FALSE otherwise
	 */
	private boolean isValid() {
		return this.hasDescription() && this.hasPlaceId();
	}

	public boolean hasDescription() {
		return !TextUtils.isEmpty(this.description);
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean hasPlaceId() {
		return !TextUtils.isEmpty(this.placeId);
	}

	public String getPlaceId() {
		return this.placeId;
	}

	public void setPlaceId(String placeId) {
		this.placeId = placeId;
	}
}
