package com.dorsavia.passenger.model;

import android.text.TextUtils;

import com.dorsavia.passenger.util.DebugLog;
import com.dorsavia.passenger.util.JsonFields;

import utilslib.Log2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Address that can be read either from a geocoding response or from the app's own flat format.
 */
public class Place {

	/**
	 * Returns null, with a warning, when the json applied no field.
	 */
	public static Place fromJson(JSONObject json) {
		Place place = new Place();
		// Inflate the place from the json
		if (!place.updateFromJson(json)) {
			Log2.warn("[PLACE] invalid json provided, cannot create instance from it");
			return null;
		}
		// Return the populated object
		return place;
	}

	/**
	 * Empty strings and a null location are left out. The country is written under "country", so
	 * it round-trips through updateFromJson.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// Check if the place has an address
			if (hasAddress()) {
				json.put("address", getAddress());
			}
			// Check if the place has a street
			if (hasStreet()) {
				json.put("street", getStreet());
			}
			// Check if the place has a postcode
			if (hasPostcode()) {
				json.put("postcode", getPostcode());
			}
			// Check if the place has a town
			if (hasTown()) {
				json.put("town", getTown());
			}
			// Check if the place has a county
			if (hasCounty()) {
				json.put("county", getCounty());
			}
			// Check if the place has a country
			if (hasCountry()) {
				json.put("country", getCountry());
			}
			// Check if the place has a door number
			if (hasDoorNumber()) {
				json.put("door_number", getDoorNumber());
			}
			// Check if the place has a type
			if (hasType()) {
				json.put("type", getType());
			}
			// Check if the place has a location
			if (hasLocation()) {
				json.put("location", getLocation().toJson());
			}

		}
		catch (JSONException e) {
			Log2.warn("serialization failed");
			return null;
		}
		return json;
	}

	/**
	 * Accepts a "results" array, where only the first entry is used, or a single "result" object;
	 * otherwise it reads the object itself. An empty "results" array leaves the outer object,
	 * which then goes through the flat-field path.
	 */
	public boolean updateFromJson(JSONObject json) {
		boolean hasChanges = false;

		// Do we have a json object to parse?
		if (json != null) {
			// Given json container a results field?
			if (json.has("results")) {
				// Extract the results array
				JSONArray results = json.optJSONArray("results");
				// Does the results array contain data?
				if (results != null && results.length() > 0) {
					// Extract the first result contained in results array
					json = results.optJSONObject(0);
				}
			}

			// Given json container the results field?
			else if (json.has("result")) {
				// Extract the result from the json object
				json = json.optJSONObject("result");
			}

			// Check the extracted object isn't a null reference
			if (json == null) {
				// Reached only when a "result" field is not an object, or the first entry of
				// "results" is not one; nothing is applied and false is returned.
				Log2.error("unexpected object received from the google apis");
			}

			// Does the object contain a formatted_address?
			else if (json.has("formatted_address")) {
				// Was the json object passed containing a formatted address?
				if (json.has("formatted_address")) {
					setAddress(JsonFields.getString(json, "formatted_address"));
					hasChanges = true;
				}
				// Does the address field contain a geometry?
				if (json.has("geometry")) {
					// Extract the geometry field
					JSONObject geometry = json.optJSONObject("geometry");
					// Check if the geometry instance isn't a null reference and contain a location
					if (geometry != null && geometry.has("location")) {
						// Update the location using the one contained in the geometry
						setLocation(GeoCoordinate.fromJson(geometry.optJSONObject("location")));
						// Set place has changes
						hasChanges = true;
					}
				}
				// Does the address field contain address components?
				if (json.has("address_components")) {
					// Extract the address components array
					JSONArray addressComponents = json.optJSONArray("address_components");
					// Any failure while reading the components is logged and ends the whole loop;
					// fields already set stay set.
					try {
						// Iterate values contained in the address components array
						for (int i = 0; i < addressComponents.length(); i++) {
							// Parse the address component into a json object
							JSONObject component = addressComponents.optJSONObject(i);
							// Was the component parsed into a valid instance?
							if (component != null) {
								// Extract the short name
								String shortName = JsonFields.getString(component, "short_name");
								// Do we have a short name?
								if (!TextUtils.isEmpty(shortName)) {
									// Parse the types array related to the current component into a string array instance
									String[] types = JsonFields.getStringArray(component, "types");
									// Were types parsed correctly?
									if (types != null) {
										// Iterate the types array values
										for (int index = 0; index < types.length; index++) {
											// Extract the current type value
											String type = types[index];
											// Do we have a valid type value?
											if (!TextUtils.isEmpty(type)) {
												// Compare the option agains known types
												switch (type) {
													// Found postal code
													case "postal_code":
														setPostcode(shortName);
														break;
													// Found administrative code (state)
													case "administrative_area_level_1":
														setCounty(shortName);
														break;
													// Found the locality (city)
													case "locality":
														setTown(shortName);
														break;
													// Found the country
													case "country":
														setCountry(shortName);
														break;
													// Found a route (street name and other bits)
													case "route":
														// Check street already has content
														if (hasStreet()) {
															// Check if we need to append at start or before
															if (isStreetNumberFirst()) {
																// Append at end
																setStreet(getStreet() + " " + shortName);
															}
															else {
																// Append at start
																setStreet(shortName + " " + getStreet());
															}
														}
														// Otherwise first value inserted
														else {
															setStreet(shortName);
														}
														break;
													// Found some extra information about street (a number)
													case "street_number":
														// Check street already has content
														if (hasStreet()) {
															// Check if we need to append at start or before
															if (isStreetNumberFirst()) {
																// Append at start
																setStreet(shortName + " " + getStreet());
															}
															else {
																// Append at end
																setStreet(getStreet() + " " + shortName);
															}
														}
														// Otherwise first value inserted
														else {
															setStreet(shortName);
														}
														break;
													// Regardless what it is, sure isn't something we care
													default:
														break;
												}
											}
										}
									}
								}
							}
						}
					}
					catch (Exception e) {
						Log2.warn("parsing address components failed");
					}
				}
			}
			else {
				// Does the object contain a address?
				if (json.has("address")) {
					setAddress(JsonFields.getString(json, "address"));
					hasChanges = true;
				}
				// Does the object contain a street?
				if (json.has("street")) {
					setStreet(JsonFields.getString(json, "street"));
					hasChanges = true;
				}
				// Does the object contain a postcode?
				if (json.has("postcode")) {
					setPostcode(JsonFields.getString(json, "postcode"));
					hasChanges = true;
				}
				// Does the object contain a town?
				if (json.has("town")) {
					setTown(JsonFields.getString(json, "town"));
					hasChanges = true;
				}
				// Does the object contain a county?
				if (json.has("county")) {
					setCounty(JsonFields.getString(json, "county"));
					hasChanges = true;
				}
				// Does the object contain a country?
				if (json.has("country")) {
					setCountry(JsonFields.getString(json, "country"));
					hasChanges = true;
				}
				// Does the object contain a door number?
				if (json.has("door_number")) {
					setDoorNumber(JsonFields.getString(json, "door_number"));
					hasChanges = true;
				}
				// Does the object contain a type?
				if (json.has("type")) {
					setType(JsonFields.getString(json, "type"));
					hasChanges = true;
				}
				// Does the object contain a location?
				if (json.has("location")) {
					setLocation(GeoCoordinate.fromJson(json.optJSONObject("location")));
					hasChanges = true;
				}
			}

		}
		return hasChanges;
	}

	/**
	 * Compares the serialized json text, so fields toJson leaves out, such as empty strings, do
	 * not affect the result.
	 */
	public boolean isSameAs(Place place) {
		return place != null && toJson().toString().equals(place.toJson().toString());
	}

	/**
	 * True when the place has both an address and a location.
	 */
	public boolean isValid() {
		return hasAddress() && hasLocation();
	}

	public boolean hasAddress() {
		return !TextUtils.isEmpty(address);
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String value) {
		address = value;
	}

	public boolean hasStreet() {
		return !TextUtils.isEmpty(street);
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String value) {
		street = value;
	}

	public boolean hasPostcode() {
		return !TextUtils.isEmpty(postcode);
	}

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String value) {
		postcode = value;
	}

	public boolean hasTown() {
		return !TextUtils.isEmpty(town);
	}

	public String getTown() {
		return town;
	}

	public void setTown(String value) {
		town = value;
	}

	public boolean hasCounty() {
		return !TextUtils.isEmpty(county);
	}

	public String getCounty() {
		return county;
	}

	public void setCounty(String value) {
		county = value;
	}

	public boolean hasCountry() {
		return !TextUtils.isEmpty(country);
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String value) {
		country = value;
	}

	public boolean hasDoorNumber() {
		return !TextUtils.isEmpty(doorNumber);
	}

	public String getDoorNumber() {
		return doorNumber;
	}

	public void setDoorNumber(String value) {
		doorNumber = value;
	}

	public boolean hasType() {
		return !TextUtils.isEmpty(type);
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		type = value;
	}

	public boolean hasLocation() {
		return location != null;
	}

	public GeoCoordinate getLocation() {
		return location;
	}
	public void setLocation(GeoCoordinate value) {
		location = value;
	}

	private Place() { }

	/**
	 * Looks up the device locale only once per process; the result is kept in a static cache, so a
	 * later change of locale is not picked up.
	 */
	private boolean isStreetNumberFirst () {
		// Check if the cache was populated
		if (numberFirstCache == null) {
			// Country code of the device locale
			String country = null;
			try {
				// Extract the country code
				country = Locale.getDefault().getCountry().toLowerCase();
			}
			catch (Exception e) {
				Log2.warn("cannot get region code");
				DebugLog.logException(e, "cannot get region code");
			}
			// Check if the country is filled
			if (!TextUtils.isEmpty(country)) {
				// Enumerate country codes that contain 1st number instead of last
				for (String code : numberFirstRegions) {
					// Does the country code match the device?
					if (code.equals(country)) {
						// Update the cache and exit
						numberFirstCache = true;
						break;
					}	
				}
			}
			// Check the cache
			if (numberFirstCache == null) {
				// By default assume number is at last
				numberFirstCache = false;
			}
		}
		// Return the cache value
		return numberFirstCache;
	}

	/** A set of country codes whose addresses put the street number at the start of the
	  * street string. Otherwise, assume numbers are added at end of string. */
	private final static Set<String> numberFirstRegions = new HashSet<String>(Arrays.asList("us", "gb", "au", "ie"));

	/** Cache flag indicating what to append first, if a number or the street itself. */
	private static Boolean numberFirstCache = null;

	private String address;
	private String street;
	private String postcode;
	private String town;
	private String county;
	private String country;
	private String doorNumber;
	private String type;
	private GeoCoordinate location;

}
