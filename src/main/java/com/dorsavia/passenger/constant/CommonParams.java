package com.dorsavia.passenger.constant;

/**
 * Values shared by the fleet settings, the bookings and the API. Each constant carries the
 * string used for it in JSON.
 */
public class CommonParams {

	/**
	 * Whether a booking is paid before (prepaid) or after (postpaid) the ride. JSON key
	 * "payment_mode".
	 */
	public enum PAYMENT_MODE {
		/**
		 * jsonValue is the exact string written to and read from JSON.
		 */
		PREPAID("prepaid"),
		POSTPAID("postpaid");

		private final String jsonValue;

		PAYMENT_MODE(String jsonValue) {
			this.jsonValue = jsonValue;
		}

		public String getJsonValue() {
			return jsonValue;
		}

		/**
		 * Returns null for an unknown value.
		 */
		public static PAYMENT_MODE get(String jsonValue) {
			// Matching is exact and case-sensitive, so "Prepaid" gives null. A null argument also
			// gives null, since equals(null) is false.
			for (PAYMENT_MODE value : values()) {
				if (value.jsonValue.equals(jsonValue)) {
					return value;
				}
			}
			return null;
		}
	}

	/**
	 * Whether a drop-off address may (OPTIONAL) or must (REQUIRED) be given, or is not asked for.
	 * JSON key "dropoff_mode".
	 */
	public enum DROPOFF_MODE {
		DISABLED("disabled"),
		OPTIONAL("optional"),
		REQUIRED("required");

		private final String jsonValue;

		DROPOFF_MODE(String jsonValue) {
			this.jsonValue = jsonValue;
		}

		public String getJsonValue() {
			return jsonValue;
		}

		/**
		 * Returns null for an unknown value.
		 */
		public static DROPOFF_MODE get(String jsonValue) {
			// An unknown or null value gives null, so callers must pick their own default.
			for (DROPOFF_MODE value : values()) {
				if (value.jsonValue.equals(jsonValue)) {
					return value;
				}
			}
			return null;
		}
	}

	/**
	 * How a booking is paid. JSON key "payment_method".
	 */
	public enum PAYMENT_METHOD {
		/**
		 * These strings are compared exactly by get; a new server value needs a constant here or
		 * it reads as null.
		 */
		CASH("cash"),
		CREDIT_CARD("credit_card"),
		ACCOUNT("account"),
		PAYPAL("paypal"),
		BITCOIN("bitcoin"),
		OTHER("other"),
		PAYU_NGA("payu_nga");

		private final String jsonValue;

		PAYMENT_METHOD(String jsonValue) {
			this.jsonValue = jsonValue;
		}

		public String getJsonValue() {
			return jsonValue;
		}

		/**
		 * Returns null for an unknown value.
		 */
		public static PAYMENT_METHOD get(String jsonValue) {
			// An unknown method, such as a new server value, returns null rather than OTHER.
			for (PAYMENT_METHOD value : values()) {
				if (value.jsonValue.equals(jsonValue)) {
					return value;
				}
			}
			return null;
		}
	}

	/**
	 * Operator behind the card payment gateway. JSON key "payment_gateway_operator".
	 */
	public enum PAYMENT_GATEWAY_OPERATOR {
		BRAINTREE("braintree"),
		PAYU("payu");

		private final String jsonValue;

		PAYMENT_GATEWAY_OPERATOR(String jsonValue) {
			this.jsonValue = jsonValue;
		}

		public String getJsonValue() {
			return jsonValue;
		}

		/**
		 * Returns null for an unknown value.
		 */
		public static PAYMENT_GATEWAY_OPERATOR get(String jsonValue) {
			// A null result means the operator is not one this app handles.
			for (PAYMENT_GATEWAY_OPERATOR value : values()) {
				if (value.jsonValue.equals(jsonValue)) {
					return value;
				}
			}
			return null;
		}
	}
}
