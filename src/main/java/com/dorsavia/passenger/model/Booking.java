/*
 * Holds one booking at every stage and converts it to and from JSON. A booking comes from
 * createDraft, from create for a request to send, or from fromJson for a server answer.
 * updateFromJson then merges later partial answers into the same instance, and copy round-trips
 * through toJson and updateFromJson. Most fields are nullable, so getters pair with has-methods,
 * and some getters return 0 for an unset value.
 */
package com.dorsavia.passenger.model;

import android.content.Context;
import android.text.TextUtils;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.constant.CommonParams.PAYMENT_METHOD;
import com.dorsavia.passenger.util.DebugLog;
import com.dorsavia.passenger.util.JsonFields;

import org.json.JSONException;
import org.json.JSONObject;

import utilslib.Log2;

/**
 * A booking: the draft being put together, the request sent and the booking the server tracks.
 * Instances are mutable and used as their own lock. JSON (every key optional):
 * {"id": "17", "key": "AB12CD", "phase": "pending", "pickup_location": {Place},
 * "dropoff_location": {Place}, "pickup_time": epoch ms, "payment_method": "cash" (PAYMENT_METHOD
 * value), "card_token": "…", "cvv": "123" (request only), "passengers": 2, "luggage": 1,
 * "load_duration": minutes, "vehicle_type": {VehicleType}, "notes": "…", "voucher": "SUMMER",
 * "fare": {Fare} (estimate sent with the request), "price": {Fare}, "total_cost": 12.5,
 * "eta": "5 min" (text), "eta_time": epoch ms, "driver": {DriverInfo},
 * "payment_info": {"method": "payu_nga", "urls": {PaymentUrls}}, "payu_info": {"urls": {PaymentUrls}}}.
 */
public class Booking {

	/**
	 * Life-cycle of a booking; the JSON value is the lower-case name.
	 */
	public enum PHASE {
		/**
		 * Renaming a constant changes its JSON value, because getJsonValue derives it from the
		 * name.
		 */
		DRAFT(R.string.booking_status_draft, R.color.booking_status_draft),
		INCOMING(R.string.booking_status_incoming, R.color.booking_status_incoming),
		PENDING(R.string.booking_status_pending, R.color.booking_status_pending),
		CONFIRMED(R.string.booking_status_confirmed, R.color.booking_status_confirmed),
		ON_THE_WAY(R.string.booking_status_on_the_way, R.color.booking_status_on_the_way),
		ARRIVED_AND_WAITING(R.string.booking_status_arrived_and_waiting, R.color.booking_status_arrived_and_waiting),
		COMPLETED(R.string.booking_status_completed, R.color.booking_status_completed),
		CANCELLED(R.string.booking_status_cancelled, R.color.booking_status_cancelled);

		private final int stringResId;
		private final int colorResId;

		PHASE(int stringResId, int colorResId) {
			this.stringResId = stringResId;
			this.colorResId = colorResId;
		}

		public int getStringResId() {
			return stringResId;
		}

		public int getColorResId() {
			return colorResId;
		}

		/**
		 * True until the booking is completed or cancelled.
		 */
		public boolean isActive() {
			// Every phase from DRAFT through ARRIVED_AND_WAITING counts as active, DRAFT and
			// INCOMING included.
			return this != COMPLETED && this != CANCELLED;
		}

		public String getJsonValue() {
			// Example: ON_THE_WAY becomes "on_the_way" and ARRIVED_AND_WAITING becomes
			// "arrived_and_waiting".
			return name().toLowerCase();
		}

		/**
		 * Returns null for an unknown value.
		 */
		public static PHASE get(String jsonValue) {
			// The comparison is exact and case sensitive, so "Pending" gives null. A null
			// jsonValue also gives null, because equals(null) is false for every phase.
			for (PHASE phase : values()) {
				if (phase.getJsonValue().equals(jsonValue)) {
					return phase;
				}
			}
			return null;
		}
	}

	/**
	 * How the booking is paid online: the method and the pages of the payment provider.
	 */
	public static class PaymentInfo {
		private String method;
		private PaymentUrls urls;

		public static PaymentInfo fromJson(JSONObject json) {
			// optJSONObject yields null for a missing or non-object key, so such a key gives null
			// rather than an empty info.
			if (json == null) {
				return null;
			}
			PaymentInfo info = new PaymentInfo();
			info.method = JsonFields.getString(json, "method");
			info.urls = PaymentUrls.fromJson(json.optJSONObject("urls"));
			return info;
		}

		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			try {
				// A null method drops the key, because JSONObject.put with a null value removes
				// the mapping. urls needs a check because its toJson is called.
				json.put("method", method);
				if (urls != null) {
					json.put("urls", urls.toJson());
				}
			}
			catch (JSONException e) {
				// A failed put yields null for the whole info. Booking.toJson then puts that null,
				// which drops the "payment_info" or "payu_info" key.
				return null;
			}
			return json;
		}

		public boolean hasMethod() {
			// An empty method string counts as no method.
			return !TextUtils.isEmpty(method);
		}

		public String getMethod() {
			return method;
		}

		public boolean hasUrls() {
			return urls != null;
		}

		public PaymentUrls getUrls() {
			return urls;
		}
	}

	private String id;
	private String key;
	private PHASE phase;
	private Place pickupLocation;
	private Place dropoffLocation;
	private Long pickupTime;
	private PAYMENT_METHOD paymentMethod;
	private String cardToken;
	private String cvv;
	private Integer passengers;
	private Integer luggage;
	private Integer loadDuration;
	private VehicleType vehicleType;
	private String notes;
	private String voucher;
	private Fare fare;
	private Fare price;
	private Double totalCost;
	private String etaText;
	private Long etaTime;
	private DriverInfo driver;
	private PaymentInfo paymentInfo;
	private PaymentInfo payUInfo;

	/**
	 * A new empty draft (phase DRAFT).
	 */
	public static Booking createDraft(Context context) {
		// Every other field stays null, so a draft serializes to just {"phase": "draft"}.
		Booking booking = new Booking();
		booking.phase = PHASE.DRAFT;
		return booking;
	}

	/**
	 * The booking request to send. A null pickupTime means as soon as possible. Returns null when
	 * the pickup, the payment method or the phase is missing.
	 */
	public static Booking create(FleetParams params, Place pickup, Place dropoff, Long pickupTime, PAYMENT_METHOD method,
			String cardToken, Fare fare, Integer passengers, Integer loadDuration, Integer luggage, PHASE phase,
			VehicleType vehicleType, String notes, String promoCode, String cvv) {
		// Only pickup, method and phase are required. Dropoff, time, card, fare and the rest may
		// be null, and a null one is left out of the JSON. promoCode is stored as the voucher.
		if (pickup == null || method == null || phase == null) {
			Log2.warn("booking request without pickup, payment method or phase");
			return null;
		}
		Booking booking = new Booking();
		booking.pickupLocation = pickup;
		booking.dropoffLocation = dropoff;
		booking.pickupTime = pickupTime;
		booking.paymentMethod = method;
		booking.cardToken = cardToken;
		booking.fare = fare;
		booking.passengers = passengers;
		booking.loadDuration = loadDuration;
		booking.luggage = luggage;
		booking.phase = phase;
		booking.vehicleType = vehicleType;
		booking.notes = notes;
		booking.voucher = promoCode;
		booking.cvv = cvv;
		return booking;
	}

	/**
	 * Returns null when the JSON is null or holds no known key.
	 */
	public static Booking fromJson(JSONObject json) {
		// A fresh booking starts with every field null, so the result holds exactly the known keys
		// present in the JSON.
		Booking booking = new Booking();
		if (!booking.updateFromJson(json)) {
			return null;
		}
		return booking;
	}

	/**
	 * A deep copy, taken through the JSON form.
	 */
	public Booking copy() {
		Booking copy = new Booking();
		// If toJson fails and returns null, updateFromJson(null) returns false and the copy is an
		// empty booking with every field null. The copy also carries id, key, card token and cvv.
		copy.updateFromJson(toJson());
		return copy;
	}

	/**
	 * Applies the keys present; returns true when any known key was present.
	 */
	public boolean updateFromJson(JSONObject json) {
		// Only the keys present are touched. A partial answer such as {"phase": "confirmed",
		// "eta": "5 min"} updates those two fields and keeps pickup, driver and the rest.
		boolean changed = false;
		if (json == null) {
			return false;
		}
		if (json.has("id")) {
			id = JsonFields.getString(json, "id");
			changed = true;
		}
		if (json.has("key")) {
			key = JsonFields.getString(json, "key");
			changed = true;
		}
		if (json.has("phase")) {
			// An unknown phase still counts as a change and sets phase to null. For example,
			// {"phase": "boarding"} gives a booking whose hasPhase is false, and fromJson still
			// returns it.
			phase = PHASE.get(JsonFields.getString(json, "phase"));
			changed = true;
		}
		if (json.has("pickup_location")) {
			pickupLocation = Place.fromJson(json.optJSONObject("pickup_location"));
			changed = true;
		}
		if (json.has("dropoff_location")) {
			dropoffLocation = Place.fromJson(json.optJSONObject("dropoff_location"));
			changed = true;
		}
		if (json.has("pickup_time")) {
			pickupTime = JsonFields.getLong(json, "pickup_time");
			changed = true;
		}
		if (json.has("payment_method")) {
			paymentMethod = PAYMENT_METHOD.get(JsonFields.getString(json, "payment_method"));
			changed = true;
		}
		if (json.has("card_token")) {
			cardToken = JsonFields.getString(json, "card_token");
			changed = true;
		}
		if (json.has("cvv")) {
			cvv = JsonFields.getString(json, "cvv");
			changed = true;
		}
		if (json.has("passengers")) {
			passengers = JsonFields.getInteger(json, "passengers");
			changed = true;
		}
		if (json.has("luggage")) {
			luggage = JsonFields.getInteger(json, "luggage");
			changed = true;
		}
		if (json.has("load_duration")) {
			loadDuration = JsonFields.getInteger(json, "load_duration");
			changed = true;
		}
		if (json.has("vehicle_type")) {
			// A value that is not an object makes optJSONObject return null, and that null is
			// handed to the nested fromJson.
			vehicleType = VehicleType.fromJson(json.optJSONObject("vehicle_type"));
			changed = true;
		}
		if (json.has("notes")) {
			notes = JsonFields.getString(json, "notes");
			changed = true;
		}
		if (json.has("voucher")) {
			voucher = JsonFields.getString(json, "voucher");
			changed = true;
		}
		if (json.has("fare")) {
			fare = Fare.fromJson(json.optJSONObject("fare"));
			changed = true;
		}
		if (json.has("price")) {
			price = Fare.fromJson(json.optJSONObject("price"));
			changed = true;
		}
		if (json.has("total_cost")) {
			// A JSON null clears the cost. Any other value goes through optDouble, which yields
			// NaN when it cannot be read as a number, e.g. "n/a", and hasTotalCost is then true.
			totalCost = json.isNull("total_cost") ? null : json.optDouble("total_cost");
			changed = true;
		}
		if (json.has("eta")) {
			etaText = JsonFields.getString(json, "eta");
			changed = true;
		}
		if (json.has("eta_time")) {
			etaTime = JsonFields.getLong(json, "eta_time");
			changed = true;
		}
		if (json.has("driver")) {
			driver = DriverInfo.fromJson(json.optJSONObject("driver"));
			changed = true;
		}
		if (json.has("payment_info")) {
			// A JSON null or non-object for payment_info or payu_info clears the field, since
			// PaymentInfo.fromJson returns null for a null object.
			paymentInfo = PaymentInfo.fromJson(json.optJSONObject("payment_info"));
			changed = true;
		}
		if (json.has("payu_info")) {
			payUInfo = PaymentInfo.fromJson(json.optJSONObject("payu_info"));
			changed = true;
		}
		return changed;
	}

	/**
	 * Unset values are left out. Returns null if serialization fails.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// JSONObject.put with a null value removes the key, so nullable scalar fields need no
			// check. Nested objects are checked because their toJson is called.
			json.put("id", id);
			json.put("key", key);
			if (phase != null) {
				json.put("phase", phase.getJsonValue());
			}
			if (pickupLocation != null) {
				json.put("pickup_location", pickupLocation.toJson());
			}
			if (dropoffLocation != null) {
				json.put("dropoff_location", dropoffLocation.toJson());
			}
			json.put("pickup_time", pickupTime);
			if (paymentMethod != null) {
				json.put("payment_method", paymentMethod.getJsonValue());
			}
			json.put("card_token", cardToken);
			json.put("cvv", cvv);
			json.put("passengers", passengers);
			json.put("luggage", luggage);
			json.put("load_duration", loadDuration);
			if (vehicleType != null) {
				json.put("vehicle_type", vehicleType.toJson());
			}
			json.put("notes", notes);
			json.put("voucher", voucher);
			if (fare != null) {
				json.put("fare", fare.toJson());
			}
			if (price != null) {
				json.put("price", price.toJson());
			}
			json.put("total_cost", totalCost);
			json.put("eta", etaText);
			json.put("eta_time", etaTime);
			if (driver != null) {
				json.put("driver", driver.toJson());
			}
			if (paymentInfo != null) {
				json.put("payment_info", paymentInfo.toJson());
			}
			if (payUInfo != null) {
				json.put("payu_info", payUInfo.toJson());
			}
		}
		catch (JSONException e) {
			Log2.warn("serialization failed");
			DebugLog.logException(e, "serialization failed");
			// Callers get null rather than a partial object, and copy then yields an empty
			// booking.
			json = null;
		}
		return json;
	}

	public String getId() {
		return id;
	}

	public boolean hasKey() {
		// An empty key counts as absent, the same rule hasCardToken, hasNotes and hasVoucher
		// apply.
		return !TextUtils.isEmpty(key);
	}

	public String getKey() {
		return key;
	}

	public boolean hasPhase() {
		return phase != null;
	}

	public PHASE getPhase() {
		return phase;
	}

	public boolean hasPickupLocation() {
		return pickupLocation != null;
	}

	public Place getPickupLocation() {
		return pickupLocation;
	}

	public void setPickupLocation(Place place) {
		this.pickupLocation = place;
	}

	public boolean hasDropoffLocation() {
		return dropoffLocation != null;
	}

	public Place getDropoffLocation() {
		return dropoffLocation;
	}

	public void setDropoffLocation(Place place) {
		this.dropoffLocation = place;
	}

	public boolean hasPickupTime() {
		return pickupTime != null;
	}

	public long getPickupTime() {
		// An unset time gives 0, so check hasPickupTime first. For a request, an unset time means
		// as soon as possible.
		return pickupTime != null ? pickupTime : 0;
	}

	public boolean hasPaymentMethod() {
		return paymentMethod != null;
	}

	public PAYMENT_METHOD getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(PAYMENT_METHOD paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public boolean hasCardToken() {
		return !TextUtils.isEmpty(cardToken);
	}

	public String getCardToken() {
		return cardToken;
	}

	public void setCardToken(String cardToken) {
		this.cardToken = cardToken;
	}

	public boolean hasPassengers() {
		return passengers != null;
	}

	public Integer getPassengers() {
		return passengers;
	}

	public void setPassengers(Integer passengers) {
		this.passengers = passengers;
	}

	public boolean hasLuggage() {
		return luggage != null;
	}

	public Integer getLuggage() {
		return luggage;
	}

	public void setLuggage(Integer luggage) {
		this.luggage = luggage;
	}

	/**
	 * Load duration in minutes.
	 */
	public boolean hasLoadDuration() {
		return loadDuration != null;
	}

	public Integer getLoadDuration() {
		return loadDuration;
	}

	public void setLoadDuration(Integer loadDuration) {
		this.loadDuration = loadDuration;
	}

	public boolean hasVehicleType() {
		return vehicleType != null;
	}

	public VehicleType getVehicleType() {
		return vehicleType;
	}

	public void setVehicleType(VehicleType vehicleType) {
		this.vehicleType = vehicleType;
	}

	public boolean hasNotes() {
		return !TextUtils.isEmpty(notes);
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public boolean hasVoucher() {
		return !TextUtils.isEmpty(voucher);
	}

	public String getVoucher() {
		return voucher;
	}

	public void setVoucher(String voucher) {
		this.voucher = voucher;
	}

	/**
	 * The price the server set, else the estimate sent with the request; null when neither is known.
	 */
	public Fare getPrice() {
		// Example: a booking parsed with both "fare" and "price" returns price. One with only
		// "fare" returns that estimate.
		return price != null ? price : fare;
	}

	public boolean hasTotalCost() {
		return totalCost != null;
	}

	public double getTotalCost() {
		// An unset cost gives 0, so no cost and a cost of 0 look alike here; hasTotalCost tells
		// them apart.
		return totalCost != null ? totalCost : 0;
	}

	/**
	 * The driver's ETA as text for the label.
	 */
	public boolean hasEta() {
		return !TextUtils.isEmpty(etaText);
	}

	public String getEtaText() {
		return etaText;
	}

	/**
	 * The ETA text and the ETA time come from separate keys, so either can be present without the
	 * other.
	 */
	public boolean hasEtaTime() {
		return etaTime != null;
	}

	public Long getEtaTime() {
		return etaTime;
	}

	public void setEtaTime(Long etaTime) {
		this.etaTime = etaTime;
	}

	public boolean hasDriver() {
		return driver != null;
	}

	public DriverInfo getDriver() {
		return driver;
	}

	public boolean hasPaymentInfo() {
		return paymentInfo != null;
	}

	public PaymentInfo getPaymentInfo() {
		return paymentInfo;
	}

	/**
	 * payu_info is kept apart from payment_info although both use the PaymentInfo shape, so each
	 * has its own has-method and getter.
	 */
	public boolean hasPayUInfo() {
		return payUInfo != null;
	}

	public PaymentInfo getPayUInfo() {
		return payUInfo;
	}
}
