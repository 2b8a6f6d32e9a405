/*
 * Keeps the fleet's mobile settings, with their defaults set in the field initializers. loadJson
 * merges a settings object key by key into the current values, saveJson writes them all back, and
 * reset restores the defaults. Colours and payment methods are handled by the nested ThemeColors
 * and PaymentMethods objects, which load and save their own sub-objects. Some getters combine
 * values: a support contact counts as enabled only when its text is also set, and
 * resolveMobileString picks fleet texts by locale.
 */
package com.dorsavia.passenger.model.config;

import android.text.TextUtils;

import com.dorsavia.passenger.constant.CommonParams.DROPOFF_MODE;
import com.dorsavia.passenger.constant.CommonParams.PAYMENT_MODE;
import com.dorsavia.passenger.model.GeoCoordinate;
import com.dorsavia.passenger.model.PaymentMethods;
import com.dorsavia.passenger.util.JsonFields;

import org.json.JSONException;
import org.json.JSONObject;

import utilslib.Log2;

/**
 * Mobile app settings of the fleet (fleet settings "mobile" object). Every key is optional;
 * loading merges, so absent keys keep their values. Keys and defaults:
 * <pre>
 * "payment_mode": "prepaid"|"postpaid" (prepaid), "dropoff_mode": "disabled"|"optional"|"required"
 * (disabled), "default_location": {"lat": 47.5, "lng": 19.05} (unset),
 * "support_phone_enabled": false, "support_phone": "+36…", "support_email_enabled": false,
 * "support_email": "help@…", "tracking_enabled": false, "tracking_url": "…", "sync_enabled": false,
 * "sync_url": "…", "code": "…", "pickup_time_offset_minutes": 0, "pickup_max_ahead_minutes": 0
 * (both from now; equal values mean pickup as soon as possible only), "surcharge_enabled": false,
 * "notes_enabled": true, "voucher_enabled": true, "rating_enabled": false,
 * "passenger_count_enabled": true, "passenger_count_hidden": false, "load_duration_enabled": false,
 * "vehicle_type_selection_enabled": true, "driver_contact_enabled": false, "tos_required": true, "tos_url": "…" (terms page),
 * "eta_mode": "auto"|"manual" (auto), "cash_preselected": false,
 * "colors": {ThemeColors keys, colours as [r,g,b] or [a,r,g,b]},
 * "strings": {"en": {"&lt;R.string entry name&gt;": "text"}, "en_GB": {...}},
 * "payment": {PaymentMethods: "methods", "card_options", "prepaid_options"}
 * </pre>
 */
public class MobileParams {

	/**
	 * loadJson merges into this instance and reset replaces it, so a reference taken before reset
	 * keeps the old methods.
	 */
	public PaymentMethods paymentMethods = new PaymentMethods();

	/**
	 * getColors hands out this live instance. loadJson merges into it, and reset swaps in a new
	 * one.
	 */
	private ThemeColors colors = new ThemeColors();
	private PAYMENT_MODE paymentMode = PAYMENT_MODE.PREPAID;
	private DROPOFF_MODE dropoffMode = DROPOFF_MODE.DISABLED;
	/**
	 * Null means the fleet gave no location. The latitude and longitude getters then return 0.
	 */
	private GeoCoordinate defaultLocation = null;
	private boolean supportPhoneEnabled = false;
	private String supportPhone = null;
	private boolean supportEmailEnabled = false;
	private String supportEmail = null;
	private boolean trackingEnabled = false;
	private String trackingUrl = null;
	private boolean syncEnabled = false;
	private String syncUrl = null;
	private String code = null;
	/**
	 * Both pickup limits are whole minutes from now. loadJson keeps the current value when the
	 * JSON value is not a number.
	 */
	private int pickupTimeOffsetMinutes = 0;
	private int pickupMaxAheadMinutes = 0;
	private boolean surchargeEnabled = false;
	private boolean notesEnabled = true;
	private boolean voucherEnabled = true;
	private boolean ratingEnabled = false;
	private boolean passengerCountEnabled = true;
	private boolean passengerCountHidden = false;
	private boolean loadDurationEnabled = false;
	private boolean vehicleTypeSelectionEnabled = true;
	private boolean driverContactEnabled = false;
	/**
	 * Unlike the other flags, loadJson falls back to true here rather than to the current value.
	 */
	private boolean tosRequired = true;
	private String tosUrl = null;
	private String etaMode = "auto";
	private boolean cashPreselected = false;
	/**
	 * Fleet texts keyed by locale, such as "en" or "en_GB", each holding entry name to text.
	 * loadJson replaces the whole object instead of merging it.
	 */
	private JSONObject strings = new JSONObject();

	/**
	 * Reset all parameters to their defaults
	 */
	public void reset(MobileParams params) {
		// These values must match the field initializers; a new field needs its default in both
		// places. Nested objects are replaced rather than cleared, so earlier references are
		// unaffected.
		paymentMethods = new PaymentMethods();
		colors = new ThemeColors();
		paymentMode = PAYMENT_MODE.PREPAID;
		dropoffMode = DROPOFF_MODE.DISABLED;
		defaultLocation = null;
		supportPhoneEnabled = false;
		supportPhone = null;
		supportEmailEnabled = false;
		supportEmail = null;
		trackingEnabled = false;
		trackingUrl = null;
		syncEnabled = false;
		syncUrl = null;
		code = null;
		pickupTimeOffsetMinutes = 0;
		pickupMaxAheadMinutes = 0;
		surchargeEnabled = false;
		notesEnabled = true;
		voucherEnabled = true;
		ratingEnabled = false;
		passengerCountEnabled = true;
		passengerCountHidden = false;
		loadDurationEnabled = false;
		vehicleTypeSelectionEnabled = true;
		driverContactEnabled = false;
		tosRequired = true;
		tosUrl = null;
		etaMode = "auto";
		cashPreselected = false;
		strings = new JSONObject();
	}

	/**
	 * Loads the mobile settings from JSONObject; a null object changes nothing.
	 * @return true if any known key was found, otherwise false
	 */
	public boolean loadJson(JSONObject obj) {
		// This tracks only whether a key is present: a key whose value is unchanged or unreadable
		// still makes the result true.
		boolean loaded = false;
		if (obj != null) {
			if (obj.has("payment_mode")) {
				loaded = true;
				// An unrecognised mode text gives null here, so the previous mode stays, though
				// loaded is still true.
				PAYMENT_MODE mode = PAYMENT_MODE.get(JsonFields.getString(obj, "payment_mode"));
				if (mode != null) {
					paymentMode = mode;
				}
			}
			if (obj.has("dropoff_mode")) {
				loaded = true;
				DROPOFF_MODE mode = DROPOFF_MODE.get(JsonFields.getString(obj, "dropoff_mode"));
				if (mode != null) {
					dropoffMode = mode;
				}
			}
			if (obj.has("default_location")) {
				loaded = true;
				// This is assigned whenever the key exists; a value that is not an object passes
				// null to GeoCoordinate.fromJson.
				defaultLocation = GeoCoordinate.fromJson(obj.optJSONObject("default_location"));
			}
			if (obj.has("support_phone_enabled")) {
				loaded = true;
				// The current value is passed as the fallback, so an unreadable value does not
				// force the flag to its default.
				supportPhoneEnabled = JsonFields.getBoolean(obj, "support_phone_enabled", supportPhoneEnabled);
			}
			if (obj.has("support_phone")) {
				loaded = true;
				// Whatever JsonFields.getString yields replaces the stored number. If it is empty,
				// isSupportPhoneEnabled reports false even when the flag is on.
				supportPhone = JsonFields.getString(obj, "support_phone");
			}
			if (obj.has("support_email_enabled")) {
				loaded = true;
				supportEmailEnabled = JsonFields.getBoolean(obj, "support_email_enabled", supportEmailEnabled);
			}
			if (obj.has("support_email")) {
				loaded = true;
				supportEmail = JsonFields.getString(obj, "support_email");
			}
			if (obj.has("tracking_enabled")) {
				loaded = true;
				trackingEnabled = JsonFields.getBoolean(obj, "tracking_enabled", trackingEnabled);
			}
			if (obj.has("tracking_url")) {
				loaded = true;
				trackingUrl = JsonFields.getString(obj, "tracking_url");
			}
			if (obj.has("sync_enabled")) {
				loaded = true;
				syncEnabled = JsonFields.getBoolean(obj, "sync_enabled", syncEnabled);
			}
			if (obj.has("sync_url")) {
				loaded = true;
				syncUrl = JsonFields.getString(obj, "sync_url");
			}
			if (obj.has("code")) {
				loaded = true;
				code = JsonFields.getString(obj, "code");
			}
			if (obj.has("pickup_time_offset_minutes")) {
				loaded = true;
				// optInt returns the fallback for a non-numeric value. For example, with an offset
				// of 30 and a value of "abc", it stays 30.
				pickupTimeOffsetMinutes = obj.optInt("pickup_time_offset_minutes", pickupTimeOffsetMinutes);
			}
			if (obj.has("pickup_max_ahead_minutes")) {
				loaded = true;
				pickupMaxAheadMinutes = obj.optInt("pickup_max_ahead_minutes", pickupMaxAheadMinutes);
			}
			if (obj.has("surcharge_enabled")) {
				loaded = true;
				surchargeEnabled = JsonFields.getBoolean(obj, "surcharge_enabled", surchargeEnabled);
			}
			if (obj.has("notes_enabled")) {
				loaded = true;
				notesEnabled = JsonFields.getBoolean(obj, "notes_enabled", notesEnabled);
			}
			if (obj.has("voucher_enabled")) {
				loaded = true;
				voucherEnabled = JsonFields.getBoolean(obj, "voucher_enabled", voucherEnabled);
			}
			if (obj.has("rating_enabled")) {
				loaded = true;
				ratingEnabled = JsonFields.getBoolean(obj, "rating_enabled", ratingEnabled);
			}
			if (obj.has("passenger_count_enabled")) {
				loaded = true;
				passengerCountEnabled = JsonFields.getBoolean(obj, "passenger_count_enabled", passengerCountEnabled);
			}
			if (obj.has("passenger_count_hidden")) {
				loaded = true;
				passengerCountHidden = JsonFields.getBoolean(obj, "passenger_count_hidden", passengerCountHidden);
			}
			if (obj.has("load_duration_enabled")) {
				loaded = true;
				loadDurationEnabled = JsonFields.getBoolean(obj, "load_duration_enabled", loadDurationEnabled);
			}
			if (obj.has("vehicle_type_selection_enabled")) {
				loaded = true;
				vehicleTypeSelectionEnabled = JsonFields.getBoolean(obj, "vehicle_type_selection_enabled", vehicleTypeSelectionEnabled);
			}
			if (obj.has("driver_contact_enabled")) {
				loaded = true;
				driverContactEnabled = JsonFields.getBoolean(obj, "driver_contact_enabled", driverContactEnabled);
			}
			if (obj.has("tos_required")) {
				loaded = true;
				// undefined or unreadable means required
				tosRequired = JsonFields.getBoolean(obj, "tos_required", true);
			}
			if (obj.has("tos_url")) {
				loaded = true;
				tosUrl = JsonFields.getString(obj, "tos_url");
			}
			if (obj.has("eta_mode")) {
				loaded = true;
				String mode = JsonFields.getString(obj, "eta_mode");
				// An empty or missing text becomes "auto". Any other non-empty text, "manual"
				// included, is stored as given.
				etaMode = TextUtils.isEmpty(mode) ? "auto" : mode;
			}
			if (obj.has("cash_preselected")) {
				loaded = true;
				cashPreselected = JsonFields.getBoolean(obj, "cash_preselected", cashPreselected);
			}
			if (obj.has("colors")) {
				loaded = true;
				// This is merged into the existing ThemeColors, not replaced. A non-object value
				// passes null to its loadJson.
				colors.loadJson(obj.optJSONObject("colors"));
			}
			if (obj.has("strings")) {
				loaded = true;
				JSONObject value = obj.optJSONObject("strings");
				// The object is replaced whole, so texts from an earlier load are dropped. For
				// example, "strings": "x" leaves an empty object.
				strings = value != null ? value : new JSONObject();
			}
			if (obj.has("payment")) {
				loaded = true;
				// This is merged into the existing PaymentMethods instance rather than a new one.
				paymentMethods.loadJson(obj.optJSONObject("payment"));
			}
		}
		return loaded;
	}

	/**
	 * Saves the mobile settings to JSONObject, in the form loadJson reads
	 */
	public void saveJson(JSONObject obj) {
		// The caller's object is written in place and same-named keys are overwritten. A null
		// string, such as an unset support phone, removes that key, because JSONObject.put drops
		// null values.
		try {
			obj.put("payment_mode", paymentMode.getJsonValue());
			obj.put("dropoff_mode", dropoffMode.getJsonValue());
			// The location is written only when set. Loading such JSON into an instance that has a
			// location leaves that location in place, because loadJson assigns only present keys.
			if (hasDefaultLocation()) {
				obj.put("default_location", defaultLocation.toJson());
			}
			obj.put("support_phone_enabled", supportPhoneEnabled);
			obj.put("support_phone", supportPhone);
			obj.put("support_email_enabled", supportEmailEnabled);
			obj.put("support_email", supportEmail);
			obj.put("tracking_enabled", trackingEnabled);
			obj.put("tracking_url", trackingUrl);
			obj.put("sync_enabled", syncEnabled);
			obj.put("sync_url", syncUrl);
			obj.put("code", code);
			obj.put("pickup_time_offset_minutes", pickupTimeOffsetMinutes);
			obj.put("pickup_max_ahead_minutes", pickupMaxAheadMinutes);
			obj.put("surcharge_enabled", surchargeEnabled);
			obj.put("notes_enabled", notesEnabled);
			obj.put("voucher_enabled", voucherEnabled);
			obj.put("rating_enabled", ratingEnabled);
			obj.put("passenger_count_enabled", passengerCountEnabled);
			obj.put("passenger_count_hidden", passengerCountHidden);
			obj.put("load_duration_enabled", loadDurationEnabled);
			obj.put("vehicle_type_selection_enabled", vehicleTypeSelectionEnabled);
			obj.put("driver_contact_enabled", driverContactEnabled);
			obj.put("tos_required", tosRequired);
			obj.put("tos_url", tosUrl);
			obj.put("eta_mode", etaMode);
			obj.put("cash_preselected", cashPreselected);
			// The nested objects are built fresh and filled by ThemeColors and PaymentMethods
			// themselves before being attached.
			JSONObject colorsJson = new JSONObject();
			colors.saveJson(colorsJson);
			obj.put("colors", colorsJson);
			// JSONObject.put stores this same strings object, so later edits through the saved
			// JSON reach this instance too.
			obj.put("strings", strings);
			JSONObject paymentJson = new JSONObject();
			paymentMethods.saveJson(paymentJson);
			obj.put("payment", paymentJson);
		} catch (JSONException e) {
			// On failure, keys written before the failing put stay in obj, and the exception does
			// not reach the caller.
			e.printStackTrace();
		}
	}

	/**
	 * The fleet's text for a string resource, for "language_COUNTRY" first and then "language";
	 * null when the fleet has none.
	 */
	public String resolveMobileString(String language, String country, String name) {
		JSONObject texts = null;
		if (!TextUtils.isEmpty(country)) {
			// The country is upper-cased but the language is used as given. For example, ("en",
			// "gb", name) first reads strings["en_GB"][name].
			texts = strings.optJSONObject(language + "_" + country.toUpperCase());
		}
		String text = texts != null ? JsonFields.getString(texts, name) : null;
		// An empty text counts as missing, as does an empty country, so the plain language table
		// is tried next. For example, with "en_GB" lacking the entry, strings["en"][name] is used.
		if (TextUtils.isEmpty(text)) {
			texts = strings.optJSONObject(language);
			text = texts != null ? JsonFields.getString(texts, name) : null;
		}
		if (!TextUtils.isEmpty(text)) {
			Log2.debug("[FLEETPARAMS] fleet text used for " + name);
			return text;
		}
		return null;
	}

	public ThemeColors getColors() {
		return colors;
	}

	public PAYMENT_MODE getPaymentMode() {
		return paymentMode;
	}

	public DROPOFF_MODE getDropoffMode() {
		return dropoffMode;
	}

	public boolean isDropoffEnabled() {
		// This is true for both "optional" and "required" dropoff.
		return dropoffMode != DROPOFF_MODE.DISABLED;
	}

	public boolean hasDefaultLocation() {
		return defaultLocation != null;
	}

	public double getDefaultLatitude() {
		// This is 0 when no location is set. Check hasDefaultLocation first, because 0 is also a
		// real coordinate.
		return defaultLocation != null ? defaultLocation.getLatitude() : 0;
	}

	public double getDefaultLongitude() {
		return defaultLocation != null ? defaultLocation.getLongitude() : 0;
	}

	/*
	 * Support phone
	 */
	public boolean isSupportPhoneEnabled() {
		// Both parts are needed. For example, with the flag on but a null or empty phone, this
		// returns false.
		return supportPhoneEnabled && !TextUtils.isEmpty(supportPhone);
	}

	public String getSupportPhone() {
		return supportPhone;
	}

	/*
	 * Support e-mail
	 */
	public boolean isSupportEmailEnabled() {
		return supportEmailEnabled && !TextUtils.isEmpty(supportEmail);
	}

	public String getSupportEmail() {
		return supportEmail;
	}

	/**
	 * @return true if the value changed
	 */
	public boolean setSupportEmailEnabled(boolean enabled) {
		// Only the flag changes. isSupportEmailEnabled still reports false while the address is
		// empty.
		boolean changed = supportEmailEnabled != enabled;
		supportEmailEnabled = enabled;
		return changed;
	}

	public boolean isTrackingEnabled() {
		return trackingEnabled;
	}

	public String getTrackingUrl() {
		return trackingUrl;
	}

	public boolean isSyncEnabled() {
		return syncEnabled;
	}

	public String getSyncUrl() {
		return syncUrl;
	}

	public String getCode() {
		return code;
	}

	/**
	 * Earliest pickup, in minutes from now
	 */
	public int getPickupTimeOffsetMinutes() {
		return pickupTimeOffsetMinutes;
	}

	/**
	 * Latest pickup, in minutes from now
	 */
	public int getPickupMaxAheadMinutes() {
		return pickupMaxAheadMinutes;
	}

	public boolean isSurchargeEnabled() {
		return surchargeEnabled;
	}

	public boolean isNoteEnabled() {
		return notesEnabled;
	}

	public boolean isVoucherEnabled() {
		return voucherEnabled;
	}

	public boolean isRatingEnabled() {
		return ratingEnabled;
	}

	/**
	 * Passenger count can be set
	 */
	public boolean isPassengerCountEnabled() {
		return passengerCountEnabled;
	}

	/**
	 * Passenger count is not shown at all (shown as 0)
	 */
	public boolean isPassengerCountHidden() {
		return passengerCountHidden;
	}

	public boolean isLoadDurationEnabled() {
		return loadDurationEnabled;
	}

	public boolean isVehicleTypeSelectionEnabled() {
		return vehicleTypeSelectionEnabled;
	}

	public boolean isDriverContactEnabled() {
		return driverContactEnabled;
	}

	public boolean isTosRequired() {
		return tosRequired;
	}

	public String getTosUrl() {
		return tosUrl;
	}

	/**
	 * "auto" or "manual"; never null
	 */
	public String getEtaMode() {
		return etaMode;
	}

	public boolean isCashPreselected() {
		return cashPreselected;
	}
}
