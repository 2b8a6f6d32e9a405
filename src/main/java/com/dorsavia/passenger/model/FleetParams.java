/*
 * Holds the fleet-wide configuration the passenger app gets as JSON. create() builds an instance
 * with defaults, updateFromJson lays the keys of a server payload over it, unwrapping a "data"
 * envelope first, and toJson writes a subset back out. Many getters pass through to the nested
 * android and mobile parameter objects, which load and save their own JSON sections. Each vehicle
 * type entry stores an icon URL and starts a VehicleIconTask thread, which calls
 * getVehicleTypeIcon to download and cache the image. An access token is added to an icon download
 * only when its URL matches the origin of api_url, so api_url must be loaded before vehicle types.
 */
package com.dorsavia.passenger.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.LoginActivity;
import com.dorsavia.passenger.MainActivity;
import com.dorsavia.passenger.constant.CommonParams.DROPOFF_MODE;
import com.dorsavia.passenger.constant.CommonParams.PAYMENT_GATEWAY_OPERATOR;
import com.dorsavia.passenger.constant.CommonParams.PAYMENT_METHOD;
import com.dorsavia.passenger.constant.CommonParams.PAYMENT_MODE;
import com.dorsavia.passenger.event.UserAccountEvent;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.util.JsonFields;

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utilslib.Log2;

public class FleetParams {

	private static final PAYMENT_MODE defaultPaymentMode = PAYMENT_MODE.PREPAID;
	private static final DROPOFF_MODE defaultDropoffMode = DROPOFF_MODE.DISABLED;

	/**
	 * Set by onEvent whenever a UserAccountEvent is posted, including a sticky one that is
	 * replayed when the constructor registers.
	 */
	private UserAccount account;

	private JSONObject cachedJson = null;
	/**
	 * Both nested objects are created with the instance, so the getters that pass through to them
	 * never see a null holder. updateFromJson loads the "android" and "mobile" sections into them,
	 * and toJson saves them under the same keys.
	 */
	private com.dorsavia.passenger.model.config.AndroidParams androidParams = new com.dorsavia.passenger.model.config.AndroidParams();
	private com.dorsavia.passenger.model.config.MobileParams mobileParams = new com.dorsavia.passenger.model.config.MobileParams();

	private String name;
	private String description;
	private String moto;
	private String alternativePickupPinLabel;
	private boolean autoAssignEnabled;
	private boolean accountPaymentMethodEnabled;
	private boolean luggageOptionFlag;
	private boolean bitcoinPaymentMethodEnabled;
	private boolean mobileFlag;
	private boolean dispatchFlag;
	private PAYMENT_GATEWAY_OPERATOR paymentGatewayOperator;
	private String surchargeLabel;
	private String fareLabel;
	private int minPassengerCount;
	private int minLuggageCount;
	private boolean luggageAdjustmentEnabled;
	private int maxNotesLength;
	private boolean bookingTrackingEnabled;
	private String bookingTrackingUrl;
	private int minVoucherLength;
	private int maxVoucherLength;
	private String apiUrl;
	private String geocodingUrl;
	private String googleApiClientId;
	private String googleApiPrivateKey;
	private int minPasswordLength;
	private String dispatchAlgorithm;

	/**
	 * Maps a vehicle type key to its icon URL string. vehicleIcons maps the same key to the
	 * downloaded Drawable. Both are raw maps, so values are cast when read.
	 */
	private Map vehicleIconUrls;
	private Map vehicleIcons;

	/**
	 * Private, so create() is the only way to get an instance. registerSticky delivers any
	 * UserAccountEvent already posted as sticky to onEvent right away, and the bus keeps a
	 * reference to the instance from then on.
	 */
	private FleetParams() {
		EventBus.getDefault().registerSticky(this);
	}

	/**
	 * EventBus calls this by its onEvent name for each posted UserAccountEvent. A null event
	 * leaves the stored account as it was.
	 */
	public void onEvent(UserAccountEvent event) {
		if(event != null)
			account = event.account;
	}

	/**
	 * These defaults match the fallbacks updateFromJson passes to optInt: 256 for notes, voucher
	 * lengths 1 to 8, and a password length of 1. Luggage adjustment is the only flag that starts
	 * as true.
	 */
	public static FleetParams create() {
		FleetParams fleetParams = new FleetParams();

		// Each nested parameter object is reset by passing itself to its own reset method, before
		// the flat fields below are set.
		fleetParams.androidParams.reset(fleetParams.androidParams);
		fleetParams.mobileParams.reset(fleetParams.mobileParams);

		fleetParams.name = null;
		fleetParams.description = null;
		fleetParams.moto = null;
		fleetParams.alternativePickupPinLabel = null;
		fleetParams.autoAssignEnabled = false;
		fleetParams.accountPaymentMethodEnabled = false;
		fleetParams.luggageOptionFlag = false;
		fleetParams.bitcoinPaymentMethodEnabled = false;
		fleetParams.mobileFlag = false;
		fleetParams.dispatchFlag = false;
		fleetParams.paymentGatewayOperator = null;
		fleetParams.surchargeLabel = null;
		fleetParams.fareLabel = null;
		fleetParams.minPassengerCount = 0;
		fleetParams.minLuggageCount = 0;
		fleetParams.maxNotesLength = 256;
		fleetParams.bookingTrackingEnabled = false;
		fleetParams.bookingTrackingUrl = null;
		fleetParams.luggageAdjustmentEnabled = true;
		fleetParams.minVoucherLength = 1;
		fleetParams.maxVoucherLength = 8;
		fleetParams.apiUrl = null;
		fleetParams.geocodingUrl = null;
		fleetParams.minPasswordLength = 1;
		fleetParams.dispatchAlgorithm = null;

		// The icon maps must exist before updateFromVehicleTypesJson or getVehicleTypeIcon runs,
		// since both use them without null checks. The icon threads share them.
		fleetParams.vehicleIconUrls = Collections.synchronizedMap(new HashMap());
		fleetParams.vehicleIcons = Collections.synchronizedMap(new HashMap());

		return fleetParams;
	}

	/**
	 * Puts name and api_url without a check (org.json leaves a null out). Optional strings are
	 * written only when non-empty. Returns null if any put throws.
	 */
	public JSONObject toJson() {
		JSONObject fleetParamsJson = new JSONObject();
		try {
			fleetParamsJson.put("name", this.getName());

			if (this.hasMoto()) {
				fleetParamsJson.put("moto", this.getMoto());
			}
			if (this.hasAlternativePickupPinLabel()) {
				fleetParamsJson.put("alternative_pickup_pin_label", this.getAlternativePickupPinLabel());
			}

			// The booleans and counts are written on every call, even at their defaults, so
			// reading the result back through updateFromJson sets each of them explicitly.
			fleetParamsJson.put("account_payment_method_enabled", this.isAccountPaymentEnabled());
			fleetParamsJson.put("bitcoin_payment_method_enabled", this.isBitcoinPaymentEnabled());

			fleetParamsJson.put("min_passenger_count", this.getMinPassengerCount());
			fleetParamsJson.put("min_luggage_count", this.getMinLuggageCount());
			fleetParamsJson.put("luggage_adjustment_option_enabled", this.isLuggageAdjustmentEnabled());
			fleetParamsJson.put("max_notes_length", this.getMaxNotesLength());

			fleetParamsJson.put("booking_tracking_enabled", this.isBookingTrackingEnabled());
			if (this.hasBookingTrackingUrl()) {
				fleetParamsJson.put("booking_tracking_url", this.getBookingTrackingUrl());
			}

			fleetParamsJson.put("min_voucher_length", this.getMinVoucherLength());
			fleetParamsJson.put("max_voucher_length", this.getMaxVoucherLength());

			fleetParamsJson.put("api_url", this.getApiUrl());
			fleetParamsJson.put("geocoding_url", this.getGeocodingUrl());
			if(this.hasGoogleApiClientId()) {
				fleetParamsJson.put("google_api_client_id", this.getGoogleApiClientId());
			}
			if(this.hasGoogleApiPrivateKey()) {
				fleetParamsJson.put("google_api_private_key", this.getGoogleApiPrivateKey());
			}
			fleetParamsJson.put("min_password_length", this.getMinPasswordLength());

			if(this.hasDispatchAlgorithm()) {
				fleetParamsJson.put("dispatch_algorithm", this.getDispatchAlgorithm());
			}

			//android settings
			JSONObject androidSettingsJson = new JSONObject();
			// Each nested object fills a new JSONObject that is stored under "android" or
			// "mobile", the keys updateFromJson reads back.
			this.androidParams.saveJson(androidSettingsJson);
			fleetParamsJson.put("android", androidSettingsJson);

			//mobile settings
			JSONObject mobileSettingsJson = new JSONObject();
			this.mobileParams.saveJson(mobileSettingsJson);
			fleetParamsJson.put("mobile", mobileSettingsJson);
		} catch (JSONException e) {
			// A failed put discards the whole object instead of returning one that is only partly
			// filled.
			Log2.info("[FLEETPARAMS] serialization failed", e);
			fleetParamsJson = null;
		}

		return fleetParamsJson;
	}

	/**
	 * Returns the cached icon when present. Otherwise, if a URL is known for the key, it downloads
	 * and caches the icon. Returns null for an unknown key, when no account is available, or on
	 * any download error. This blocks on network I/O when the icon is not cached yet;
	 * VehicleIconTask threads fetch the icons ahead of the other callers.
	 */
	public Drawable getVehicleTypeIcon(String vehicleTypeKey) {
		Drawable result = null;
		Log2.info("[FLEETPARAMS] LoadVehicleTypeIcon called with pk: " + vehicleTypeKey);

		// A cache hit returns without any network access. This is the common path after a
		// VehicleIconTask has finished.
		if(vehicleIcons.containsKey(vehicleTypeKey)) {
			result = (Drawable) vehicleIcons.get(vehicleTypeKey);
		}
		else if(vehicleIconUrls.containsKey(vehicleTypeKey)) {
			String vehicleTypeIconUrl = (String) vehicleIconUrls.get(vehicleTypeKey);
			// The context is tried in order: MainActivity's, then LoginActivity's, then the
			// application instance. Here it is used only to look up the account manager.
			Context context = null;
			if(MainActivity.appContext != null) {
				context = MainActivity.appContext;
			}
			else if(LoginActivity.appContext != null) {
				context = LoginActivity.appContext;
			}
			else {
				context = AppController.getInstance();
			}

			String url = null;
			// A sticky UserAccountEvent takes priority. The account manager is the fallback,
			// although its account is fetched in both cases.
			UserAccountEvent accountEvent = EventBus.getDefault().getStickyEvent(UserAccountEvent.class);
			UserAccount account = UserAccountManager.getInstance(context).getAccount();
			if(accountEvent != null) {
				url = withAccessToken(vehicleTypeIconUrl, accountEvent.account.getAccessToken());
			}
			else {
				if(account != null) {
					url = withAccessToken(vehicleTypeIconUrl, account.getAccessToken());
				}
				else {
					// With no event and no stored account, nothing is downloaded or cached, so a
					// later call tries again.
					return result;
				}
			}

			Log2.info("[FLEETPARAMS] vehicle icon downloading :" + vehicleTypeIconUrl);

			// Try-with-resources closes the stream whether decoding succeeds or fails. The URL
			// used here may carry the token, while the log line above prints the bare icon URL.
			try (InputStream is = (InputStream) new URL(url).getContent()) {
				Drawable icon = Drawable.createFromStream(is, "src name");

				// A synchronized map uses itself as its lock, so holding it makes the check and
				// the put atomic against other map calls. If a background task and a UI caller
				// download the same key at once, the first stored icon wins and both return that
				// same Drawable.
				synchronized (vehicleIcons) {
					if(!vehicleIcons.containsKey(vehicleTypeKey)) {
						vehicleIcons.put(vehicleTypeKey, icon);
					}

					result = (Drawable) vehicleIcons.get(vehicleTypeKey);
				}
			} catch (Exception e) {
				Log2.info("[FLEETPARAMS] LoadVehicleTypeIcon exception during get url ", e);
			}
		}

		return result;
	}

	/**
	 * Adds the token as a query parameter only for URLs on the API's own origin. Any other icon
	 * URL comes back unchanged, so the token is never appended for other hosts.
	 */
	private String withAccessToken(String iconUrl, String accessToken) {
		if (!sharesApiOrigin(iconUrl)) {
			return iconUrl;
		}
		return iconUrl + "?access_token=" + accessToken;
	}

	/**
	 * Compares scheme and host without regard to case, and compares the effective port. getPort()
	 * returns -1 when the URL names no port, and the scheme's default stands in for it. For
	 * example, an https icon URL with no port counts as port 443 and matches an api_url on the
	 * same host that states 443. An empty api_url or icon URL gives false, so no token is sent
	 * before api_url is loaded.
	 */
	private boolean sharesApiOrigin(String iconUrl) {
		if (TextUtils.isEmpty(this.apiUrl) || TextUtils.isEmpty(iconUrl)) {
			return false;
		}
		try {
			URL icon = new URL(iconUrl);
			URL api = new URL(this.apiUrl);
			int iconPort = icon.getPort() != -1 ? icon.getPort() : icon.getDefaultPort();
			int apiPort = api.getPort() != -1 ? api.getPort() : api.getDefaultPort();
			return icon.getProtocol().equalsIgnoreCase(api.getProtocol())
					&& icon.getHost().equalsIgnoreCase(api.getHost())
					&& iconPort == apiPort;
		} catch (MalformedURLException e) {
			return false;
		}
	}

	/**
	 * Only values that are JSON objects are used, and entries with an empty icon_url are skipped.
	 * Each accepted entry overwrites the stored URL and starts its own thread. If that key already
	 * has a cached icon, the thread returns it without downloading again.
	 */
	public boolean updateFromVehicleTypesJson(JSONObject json) {
		Log2.info("[FLEETPARAMS] updateFromVTJson called with json: " + json);

		if(json != null) {
			String key = null;
			String url = null;
			for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
				key = iter.next();
				try {
					// A JSONException for one key is logged and the loop goes on to the next key,
					// so one bad entry does not stop the others.
					if (json.get(key) instanceof JSONObject) {
						JSONObject value = json.optJSONObject(key);

						url = JsonFields.getString(value, "icon_url");
						if (!TextUtils.isEmpty(url)) {
							Log2.info("[FLEETPARAMS] updateFromVTJson added: " + key + " ==> " + url);
							vehicleIconUrls.put(key, url);

							// the icon itself is fetched in the background
							new Thread(new VehicleIconTask(this, key)).start();
						}
					}
				} catch (JSONException e) {
					Log2.info("[FLEETPARAMS] exception during updateFromVTJson ", e);
				}
			}
		}

		// Returns false on every path. updateFromJson does not use the result, so vehicle types
		// never count as a change.
		return false;
	}

	/**
	 * changed becomes true whenever a flat key is present, even if the value stays the same. For
	 * example, {"data":{"max_notes_length":256}} on a fresh instance returns true, although
	 * setMaxNotesLength itself returns false. The android, mobile and vehicle_types sections never
	 * set changed.
	 */
	public boolean updateFromJson(JSONObject json) {
		boolean changed = false;

		Log2.info("[FLEETPARAMS] updateFromJson called");

		if (json != null) {
			// When a "data" key exists, only its object is read. If that value is not an object,
			// the method returns false and reads nothing else. Without a "data" key, the top-level
			// object itself is read.
			if (json.has("data")) {
				json = json.optJSONObject("data");
				if (json == null) {
					Log2.warn("[FLEETPARAMS] invalid object provided");
					return changed;
				}
			}

			if(json.has("android")) {
				this.androidParams.loadJson(json.optJSONObject("android"));
			}

			if(json.has("mobile")) {
				this.mobileParams.loadJson(json.optJSONObject("mobile"));
			}

			if (json.has("name")) {
				// Assigned directly, with no emptiness check, so an empty or missing string
				// replaces the previous name. geocodingUrl below works the same way.
				this.name = JsonFields.getString(json, "name");
				changed = true;
			}
			if (json.has("account_payment_method_enabled")) {
				this.accountPaymentMethodEnabled = JsonFields.getBoolean(json, "account_payment_method_enabled", false);
				changed = true;
			}
			if (json.has("bitcoin_payment_method_enabled")) {
				this.bitcoinPaymentMethodEnabled = JsonFields.getBoolean(json, "bitcoin_payment_method_enabled", false);
				changed = true;
			}
			if (json.has("moto")) {
				this.setMoto(JsonFields.getString(json, "moto"));
				changed = true;
			}
			if (json.has("alternative_pickup_pin_label")) {
				this.setAlternativePickupPinLabel(JsonFields.getString(json, "alternative_pickup_pin_label"));
				changed = true;
			}

			if (json.has("min_passenger_count")) {
				// org.json's optInt gives the fallback when the value is not a number. A value
				// such as "abc" therefore resets the count to 0 and still counts as a change.
				this.setMinPassengerCount(json.optInt("min_passenger_count", 0));
				changed = true;
			}
			if (json.has("luggage_adjustment_option_enabled")) {
				this.luggageAdjustmentEnabled = JsonFields.getBoolean(json, "luggage_adjustment_option_enabled", true);
				changed = true;
			}
			if (json.has("min_luggage_count")) {
				this.setMinLuggageCount(json.optInt("min_luggage_count", 0));
				changed = true;
			}
			if (json.has("max_notes_length")) {
				this.setMaxNotesLength(json.optInt("max_notes_length", 256));
				changed = true;
			}
			if (json.has("booking_tracking_enabled")) {
				this.setBookingTrackingEnabled(JsonFields.getBoolean(json, "booking_tracking_enabled", false));
				changed = true;
			}
			if (json.has("booking_tracking_url")) {
				this.setBookingTrackingUrl(JsonFields.getString(json, "booking_tracking_url"));
				changed = true;
			}
			if (json.has("min_voucher_length")) {
				this.setMinVoucherLength(json.optInt("min_voucher_length", 1));
				changed = true;
			}
			if (json.has("max_voucher_length")) {
				this.setMaxVoucherLength(json.optInt("max_voucher_length", 8));
				changed = true;
			}
			if (json.has("api_url")) {
				// setApiUrl ignores an empty value, so an empty api_url keeps the previous URL
				// while changed still becomes true.
				this.setApiUrl(JsonFields.getString(json, "api_url"));
				changed = true;
			}
			if (json.has("geocoding_url")) {
				this.geocodingUrl = JsonFields.getString(json, "geocoding_url");
				changed = true;
			}
			if (json.has("google_api_client_id")) {
				this.setGoogleApiClientId(JsonFields.getString(json, "google_api_client_id"));
				changed = true;
			}
			if (json.has("google_api_private_key")) {
				this.setGoogleApiPrivateKey(JsonFields.getString(json, "google_api_private_key"));
				changed = true;
			}
			if (json.has("min_password_length")) {
				this.setMinPasswordLength(json.optInt("min_password_length", 1));
				changed = true;
			}

			if (json.has("dispatch_algorithm")) {
				this.setDispatchAlgorithm(JsonFields.getString(json, "dispatch_algorithm"));
				changed = true;
			}

			// after api_url, which the icon downloads compare their URLs with
			if(json.has("vehicle_types")) {
				updateFromVehicleTypesJson(json.optJSONObject("vehicle_types"));
			}
		}

		return changed;
	}

	/**
	 * Returns the live nested object, not a copy, so changes made through it affect every getter
	 * that passes through to mobileParams.
	 */
	public com.dorsavia.passenger.model.config.MobileParams getMobileParams() {
		return this.mobileParams;
	}

	public boolean isTosRequired() {
		return this.mobileParams.isTosRequired();
	}

	public String getTosUrl() {
		return this.mobileParams.getTosUrl();
	}

	/**
	 * Base URL of the geocoding and places web API.
	 */
	public String getGeocodingUrl() {
		return this.geocodingUrl;
	}

	public String getEtaMode() {
		return this.mobileParams.getEtaMode();
	}

	public boolean isDriverContactEnabled() {
		return this.mobileParams.isDriverContactEnabled();
	}

	public boolean isLoadDurationEnabled() {
		return this.mobileParams.isLoadDurationEnabled();
	}

	public boolean isVehicleTypeSelectionEnabled() {
		return this.mobileParams.isVehicleTypeSelectionEnabled();
	}

	public boolean hasPayPalClientId() {
		// paymentMethods is read as a field of mobileParams. Each payment getter below picks one
		// method object from it.
		return this.mobileParams.paymentMethods.getPaypalMethod().hasClientId();
	}

	public String getPayPalClientId() {
		return this.mobileParams.paymentMethods.getPaypalMethod().getClientId();
	}

	public String getName() {
		return this.name;
	}

	// Mobile settings
	public boolean isSupportPhoneEnabled() {
		return this.mobileParams.isSupportPhoneEnabled();
	}

	public String getSupportPhone() {
		return this.mobileParams.getSupportPhone();
	}

	public boolean isSupportEmailEnabled() {
		return this.mobileParams.isSupportEmailEnabled();
	}

	public String getSupportEmail() {
		return this.mobileParams.getSupportEmail();
	}

	public boolean isMobileTrackingEnabled() {
		return this.mobileParams.isTrackingEnabled();
	}

	public String getTrackingUrl() {
		return this.mobileParams.getTrackingUrl();
	}

	public boolean hasMoto() {
		return !TextUtils.isEmpty(this.moto);
	}

	public String getMoto() {
		return this.moto;
	}

	/**
	 * Returns true only if the stored value actually changes, and an empty value is stored as
	 * null. Traces: stored "A", input "" gives null and true; stored "A", input "A" gives false;
	 * stored null, input "" gives false; stored null, input "B" gives "B" and true.
	 */
	public boolean setMoto(String moto) {
		Log2.info("[FLEETPARAMS] setMoto called");
		boolean changed = true;
		if (this.hasMoto()) {
			if (TextUtils.isEmpty(moto)) {
				Log2.info("[FLEETPARAMS] value cleared");
				this.moto = null;
			}
			else if (!this.moto.equals(moto)) {
				Log2.info("[FLEETPARAMS] value changed");
				this.moto = moto;
			}
			else {
				changed = false;
			}
		}
		else if (!TextUtils.isEmpty(moto)) {
			Log2.info("[FLEETPARAMS] new value set");
			this.moto = moto;
		}
		else {
			changed = false;
		}
		return changed;
	}

	public boolean hasAlternativePickupPinLabel() {
		return !TextUtils.isEmpty(this.alternativePickupPinLabel);
	}

	public String getAlternativePickupPinLabel() {
		return this.alternativePickupPinLabel;
	}

	/**
	 * Uses the same clear, replace or no-op rules as setMoto, applied to the pickup pin label.
	 */
	public boolean setAlternativePickupPinLabel(String value) {
		Log2.info("[FLEETPARAMS] setAlternativePickupPinLabel called");
		boolean changed = true;
		if (this.hasAlternativePickupPinLabel()) {
			if (TextUtils.isEmpty(value)) {
				Log2.info("[FLEETPARAMS] value cleared");
				this.alternativePickupPinLabel = null;
			}
			else if (!this.alternativePickupPinLabel.equals(value)) {
				Log2.info("[FLEETPARAMS] value changed");
				this.alternativePickupPinLabel = value;
			}
			else {
				changed = false;
			}
		}
		else if (!TextUtils.isEmpty(value)) {
			Log2.info("[FLEETPARAMS] new value set");
			this.alternativePickupPinLabel = value;
		}
		else {
			changed = false;
		}
		return changed;
	}

	public double getDefaultLatitude() {
		return this.mobileParams.getDefaultLatitude();
	}

	public double getDefaultLongitude() {
		return this.mobileParams.getDefaultLongitude();
	}


	public boolean hasDefaultLocation() {
		return this.mobileParams.hasDefaultLocation();
	}

	/**
	 * Comes only from mobileParams, so updateFromJson changes it only through the "mobile"
	 * section.
	 */
	public PAYMENT_MODE getPaymentMode() {
		return mobileParams.getPaymentMode();
	}

	//Payment Methods
	public boolean isCashPaymentEnabled() {
		return this.mobileParams.paymentMethods.getCashMethod().isCash();
	}

	/**
	 * Reads the same Braintree flag as isPaymentGatewayEnabled, so the two always agree.
	 */
	public boolean isCreditCardPaymentEnabled() {
		return this.mobileParams.paymentMethods.getBraintreeMethod().isBraintree();
	}

	public boolean isAccountPaymentEnabled() {
		return this.accountPaymentMethodEnabled;
	}

	public boolean isPaypalPaymentEnabled() {
		return this.mobileParams.paymentMethods.getPaypalMethod().isPaypal();
	}

	public boolean isBitcoinPaymentEnabled() {
		return this.bitcoinPaymentMethodEnabled;
	}

	public boolean isCardOnDeliveryEnabled() {
		return this.mobileParams.paymentMethods.isCardOnDeliveryEnabled();
	}

	public boolean isInvoicePaymentEnabled() {
		// Invoice payment is read from the PayU method object.
		return this.mobileParams.paymentMethods.getPayuMethod().isPayu();
	}

	public boolean isOtherPaymentEnabled() {
		return this.mobileParams.paymentMethods.getOtherMethod().isOther();
	}

	//Payment Gateway
	public boolean isPaymentGatewayEnabled() {
		return this.mobileParams.paymentMethods.getBraintreeMethod().isBraintree();
	}

	public PAYMENT_GATEWAY_OPERATOR getPaymentGatewayOperator() {
		return this.mobileParams.paymentMethods.getBraintreeMethod().getPaymentGatewayOperator();
	}

	public String getPaymentGatewayName() {
		PAYMENT_GATEWAY_OPERATOR operator = this.mobileParams.paymentMethods.getBraintreeMethod().getPaymentGatewayOperator();
		// Gives null when no gateway operator is configured. Otherwise it gives the operator's
		// JSON value.
		return operator != null ? operator.getJsonValue() : null;
	}

	public boolean isPaymentGatewayTestMode() {
		return this.mobileParams.paymentMethods.getBraintreeMethod().isTestMode();
	}

	public String getPaymentGatewayKey() {
		return this.mobileParams.paymentMethods.getBraintreeMethod().getClientSideEncryptionKey();
	}



	public int getPickupTimeOffsetMinutes() {
		return this.mobileParams.getPickupTimeOffsetMinutes();
	}

	public int getPickupMaxAheadMinutes() {
		return this.mobileParams.getPickupMaxAheadMinutes();
	}

	public DROPOFF_MODE getDropoffMode() {
		return this.mobileParams.getDropoffMode();
	}

	public boolean isDropoffEnabled() {
		return this.mobileParams.isDropoffEnabled();
	}



	public int getMinPassengerCount() {
		return this.minPassengerCount;
	}

	/**
	 * Any int is accepted, with no range check. It returns true only when the value differs, and
	 * the other int setters in this class follow the same rule.
	 */
	public boolean setMinPassengerCount(int minPassengerCount) {
		Log2.info("[FLEETPARAMS] setMinAllowedPassengerCount called");
		boolean changed = false;

		if (this.minPassengerCount != minPassengerCount) {
			this.minPassengerCount = minPassengerCount;
			Log2.info("new value set");
			changed = true;
		}

		return changed;
	}

	public boolean isMobileSurchargeEnabled() {
		return this.mobileParams.isSurchargeEnabled();
	}

	public boolean setSupportEmailEnabled(boolean enabled) {
		return this.mobileParams.setSupportEmailEnabled(enabled);
	}

	public int getMinLuggageCount() {
		return this.minLuggageCount;
	}

	public boolean setMinLuggageCount(int minLuggageCount) {
		boolean changed = false;
		if (this.minLuggageCount != minLuggageCount) {
			this.minLuggageCount = minLuggageCount;
			Log2.info("[FLEETPARAMS] new value set");
			changed = true;
		}
		return changed;
	}

	public boolean isMobileNoteEnabled() {
		return this.mobileParams.isNoteEnabled();
	}

	public boolean isMobileVoucherEnabled() {
		return this.mobileParams.isVoucherEnabled();
	}

	public int getMaxNotesLength() {
		return this.maxNotesLength;
	}

	public boolean setMaxNotesLength(int maxNotesLength) {
		boolean changed = false;
		if (this.maxNotesLength != maxNotesLength) {
			this.maxNotesLength = maxNotesLength;
			Log2.info("[FLEETPARAMS] new value set");
			changed = true;
		}
		return changed;
	}

	public boolean isBookingTrackingEnabled() {
		return this.bookingTrackingEnabled;
	}

	public boolean setBookingTrackingEnabled(boolean enabled) {
		boolean changed = false;
		if (this.bookingTrackingEnabled != enabled) {
			Log2.info("[FLEETPARAMS] value changed");
			this.bookingTrackingEnabled = enabled;
			changed = true;
		}
		return changed;
	}

	public boolean hasBookingTrackingUrl() {
		return !TextUtils.isEmpty(this.bookingTrackingUrl);
	}

	public String getBookingTrackingUrl() {
		return this.bookingTrackingUrl;
	}

	/**
	 * Uses the same rules as setMoto, so a call with an empty URL clears a stored one to null.
	 */
	public boolean setBookingTrackingUrl(String bookingTrackingUrl) {
		boolean changed = true;
		if (this.hasBookingTrackingUrl()) {
			if (TextUtils.isEmpty(bookingTrackingUrl)) {
				Log2.info("[FLEETPARAMS] value cleared");
				this.bookingTrackingUrl = null;
			}
			else if (!this.bookingTrackingUrl.equals(bookingTrackingUrl)) {
				Log2.info("[FLEETPARAMS] value changed");
				this.bookingTrackingUrl = bookingTrackingUrl;
			}
			else {
				changed = false;
			}
		}
		else if (!TextUtils.isEmpty(bookingTrackingUrl)) {
			Log2.info("[FLEETPARAMS] new value set");
			this.bookingTrackingUrl = bookingTrackingUrl;
		}
		else {
			changed = false;
		}
		return changed;
	}

	public boolean isLuggageAdjustmentEnabled() {
		return this.luggageAdjustmentEnabled;
	}

	public boolean isMobileRatingEnabled() {
		return this.mobileParams.isRatingEnabled();
	}

	public int getMinVoucherLength() {
		return this.minVoucherLength;
	}

	public boolean setMinVoucherLength(int minVoucherLength) {
		boolean changed = false;
		if (this.minVoucherLength != minVoucherLength) {
			this.minVoucherLength = minVoucherLength;
			Log2.info("[FLEETPARAMS] new value set");
			changed = true;
		}
		return changed;
	}

	public int getMaxVoucherLength() {
		return this.maxVoucherLength;
	}

	public boolean setMaxVoucherLength(int maxVoucherLength) {
		boolean changed = false;
		if (this.maxVoucherLength != maxVoucherLength) {
			this.maxVoucherLength = maxVoucherLength;
			Log2.info("[FLEETPARAMS] new value set");
			changed = true;
		}
		return changed;
	}

	public boolean isPassengerCountEnabled() {
		return this.mobileParams.isPassengerCountEnabled();
	}

	public String getApiUrl() {
		return this.apiUrl;
	}

	/**
	 * Unlike the other string setters, this can never clear the value. It also returns true for
	 * any non-empty input, even one equal to the current URL. sharesApiOrigin reads this field
	 * when deciding whether to add the token.
	 */
	public boolean setApiUrl(String apiUrl) {
		boolean changed = false;
		if (!TextUtils.isEmpty(apiUrl)) {
			Log2.info("[FLEETPARAMS] new value set");
			this.apiUrl = apiUrl;
			changed = true;
		}
		return changed;
	}

	public boolean isMobileSyncEnabled() {
		return this.mobileParams.isSyncEnabled();
	}

	public String getSyncUrl() {
		return this.mobileParams.getSyncUrl();
	}

	public boolean hasGoogleApiClientId() {
		return !TextUtils.isEmpty(this.googleApiClientId);
	}

	public String getGoogleApiClientId() {
		return this.googleApiClientId;
	}

	/**
	 * Uses the same clear, replace or no-op rules as setMoto.
	 */
	public boolean setGoogleApiClientId(String googleApiClientId) {
		boolean changed = true;
		if (this.hasGoogleApiClientId()) {
			if (TextUtils.isEmpty(googleApiClientId)) {
				Log2.info("[FLEETPARAMS] value cleared");
				this.googleApiClientId = null;
			}
			else if (!this.googleApiClientId.equals(googleApiClientId)) {
				Log2.info("[FLEETPARAMS] value changed");
				this.googleApiClientId = googleApiClientId;
			}
			else {
				changed = false;
			}
		}
		else if (!TextUtils.isEmpty(googleApiClientId)) {
			Log2.info("[FLEETPARAMS] new value set");
			this.googleApiClientId = googleApiClientId;
		}
		else {
			changed = false;
		}
		return changed;
	}

	public boolean hasGoogleApiPrivateKey() {
		return !TextUtils.isEmpty(this.googleApiPrivateKey);
	}

	public String getGoogleApiPrivateKey() {
		return this.googleApiPrivateKey;
	}

	/**
	 * Uses the same clear, replace or no-op rules as setMoto. toJson writes the key out only when
	 * it is non-empty.
	 */
	public boolean setGoogleApiPrivateKey(String googleApiPrivateKey) {
		boolean changed = true;
		if (this.hasGoogleApiPrivateKey()) {
			if (TextUtils.isEmpty(googleApiPrivateKey)) {
				Log2.info("[FLEETPARAMS] value cleared");
				this.googleApiPrivateKey = null;
			}
			else if (!this.googleApiPrivateKey.equals(googleApiPrivateKey)) {
				Log2.info("[FLEETPARAMS] value changed");
				this.googleApiPrivateKey = googleApiPrivateKey;
			}
			else {
				changed = false;
			}
		}
		else if (!TextUtils.isEmpty(googleApiPrivateKey)) {
			Log2.info("[FLEETPARAMS] new value set");
			this.googleApiPrivateKey = googleApiPrivateKey;
		}
		else {
			changed = false;
		}
		return changed;
	}

	public String getGcmSenderId() {
		return this.androidParams.getGcmSenderId();
	}

	public int getMinPasswordLength() {
		return this.minPasswordLength;
	}

	public boolean setMinPasswordLength(int minPasswordLength) {
		boolean changed = false;
		if (this.minPasswordLength != minPasswordLength) {
			this.minPasswordLength = minPasswordLength;
			Log2.info("[FLEETPARAMS] new value set");
			changed = true;
		}
		return changed;
	}

	public boolean hasDispatchAlgorithm() {
		return !TextUtils.isEmpty(this.dispatchAlgorithm);
	}

	public String getDispatchAlgorithm() {
		return this.dispatchAlgorithm;
	}

	/**
	 * Uses the same rules as setMoto. toJson leaves dispatch_algorithm out while it is empty.
	 */
	public boolean setDispatchAlgorithm(String dispatchAlgorithm) {
		boolean changed = true;
		if (this.hasDispatchAlgorithm()) {
			if (TextUtils.isEmpty(dispatchAlgorithm)) {
				Log2.info("[FLEETPARAMS] value cleared");
				this.dispatchAlgorithm = null;
			}
			else if (!this.dispatchAlgorithm.equals(dispatchAlgorithm)) {
				Log2.info("[FLEETPARAMS] value changed");
				this.dispatchAlgorithm = dispatchAlgorithm;
			}
			else {
				changed = false;
			}
		}
		else if (!TextUtils.isEmpty(dispatchAlgorithm)) {
			Log2.info("[FLEETPARAMS] new value set");
			this.dispatchAlgorithm = dispatchAlgorithm;
		}
		else {
			changed = false;
		}
		return changed;
	}

	public String getMobileCode() {
		return this.mobileParams.getCode();
	}

	public String getClientId() {
		return this.androidParams.getClientId();
	}

	public String getClientSecret() {
		return this.androidParams.getClientSecret();
	}

	public boolean hasAndroidAppId() {
		return this.androidParams.hasAppId();
	}

	public String getAndroidAppId() {
		return this.androidParams.getAppId();
	}



	/**
	 * The lookup by language, country and name is done entirely by mobileParams.
	 */
	public String resolveMobileString(String language, String country, String name) {
		return this.mobileParams.resolveMobileString(language, country, name);
	}

	/**
	 * Counts each enabled method once. Account and bitcoin come from this object, while the rest
	 * come from mobileParams payment methods.
	 */
	public int countEnabledPaymentMethods() {
		// Eight independent checks, so the result ranges from 0 to 8. Credit card and gateway
		// share one flag, which is counted only here, once.
		int count = 0;
		if (isCashPaymentEnabled()) {
			count++;
		}
		if (isCreditCardPaymentEnabled()) {
			count++;
		}
		if (isAccountPaymentEnabled()) {
			count++;
		}
		if (isPaypalPaymentEnabled()) {
			count++;
		}
		if (isBitcoinPaymentEnabled()) {
			count++;
		}
		if (isCardOnDeliveryEnabled()) {
			count++;
		}
		if (isInvoicePaymentEnabled()) {
			count++;
		}
		if (isOtherPaymentEnabled()) {
			count++;
		}
		return count;
	}

	/**
	 * Checks in a fixed order: cash, credit card, account, PayPal, bitcoin, other. For example,
	 * with only PayPal and bitcoin enabled the result is PAYPAL. Card on delivery and invoice are
	 * never chosen, so a fleet with only invoice enabled reaches the last branch and gets CASH
	 * with a warning.
	 */
	public PAYMENT_METHOD getDefaultPaymentMethod() {
		PAYMENT_METHOD result = null;
		if (isCashPaymentEnabled()) {
			result = PAYMENT_METHOD.CASH;
		}
		else if (isCreditCardPaymentEnabled()) {
			result = PAYMENT_METHOD.CREDIT_CARD;
		}
		else if (isAccountPaymentEnabled()) {
			result = PAYMENT_METHOD.ACCOUNT;
		}
		else if (isPaypalPaymentEnabled()) {
			result = PAYMENT_METHOD.PAYPAL;
		}
		else if (isBitcoinPaymentEnabled()) {
			result = PAYMENT_METHOD.BITCOIN;
		}
		else if (isOtherPaymentEnabled()) {
			result = PAYMENT_METHOD.OTHER;
		}
		else {
			Log2.warn("[FLEETPARAMS] invalid configuration, forcing to a cash payment method");
			result = PAYMENT_METHOD.CASH;
		}
		return result;
	}
}
