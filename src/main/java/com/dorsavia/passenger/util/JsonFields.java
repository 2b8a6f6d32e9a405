package com.dorsavia.passenger.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe reads of JSON values; none of them throws.
 */
public class JsonFields {

	/**
	 * The value as a string, or null when the object is null, the key is absent or the value is
	 * JSON null or empty.
	 */
	public static String getString(JSONObject json, String key) {
		if (json == null || !json.has(key) || json.isNull(key)) {
			return null;
		}
		// Values that are not strings come back as their JSON text, e.g. the number 5 as "5".
		String value = json.optString(key, null);
		return value == null || value.length() == 0 ? null : value;
	}

	/**
	 * The value as an Integer, or null when it is absent, JSON null or not a number.
	 */
	public static Integer getInteger(JSONObject json, String key) {
		Long value = getLong(json, key);
		// Outside the int range only the low 32 bits remain: 4294967297 gives 1.
		return value != null ? value.intValue() : null;
	}

	/**
	 * The value as a Long, or null when it is absent, JSON null or not a number.
	 */
	public static Long getLong(JSONObject json, String key) {
		if (json == null || !json.has(key) || json.isNull(key)) {
			return null;
		}
		try {
			// Numeric strings are read too, and fractions are cut off, so 2.9 gives 2.
			return json.getLong(key);
		}
		catch (JSONException e) {
			return null;
		}
	}

	/**
	 * The value as a boolean ("true"/"false" strings too), or def when it is absent or not a
	 * boolean.
	 */
	public static boolean getBoolean(JSONObject json, String key, boolean def) {
		if (json == null || !json.has(key) || json.isNull(key)) {
			return def;
		}
		Object value = json.opt(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof String) {
			// Case does not matter, so "TRUE" counts; any other string falls back to def.
			if ("true".equalsIgnoreCase((String) value)) {
				return true;
			}
			if ("false".equalsIgnoreCase((String) value)) {
				return false;
			}
		}
		return def;
	}

	/**
	 * The value as an array of strings, or null when it is absent or not an array.
	 */
	public static String[] getStringArray(JSONObject json, String key) {
		if (json == null) {
			return null;
		}
		JSONArray array = json.optJSONArray(key);
		if (array == null) {
			return null;
		}
		String[] result = new String[array.length()];
		for (int i = 0; i < array.length(); i++) {
			// Null elements stay null; elements that are not strings become their JSON text.
			result[i] = array.isNull(i) ? null : array.optString(i);
		}
		return result;
	}
}
