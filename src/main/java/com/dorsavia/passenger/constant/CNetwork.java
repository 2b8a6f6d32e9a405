/*
 * Holds the network timeouts and the table of request kinds. Each REQUEST_TYPE fixes the Volley
 * method, whether the request goes to the fleet's own API, and whether the fleet access token goes
 * with it. RequestSender calls isOurApi to decide which rejected answers may start a token
 * refresh, and VolleyJsonRequest takes its HTTP method from getMethod.
 */
package com.dorsavia.passenger.constant;

import com.android.volley.Request.Method;

/**
 * Network constants: timeouts are in seconds.
 */
public class CNetwork {

	public static final int REQUEST_TIMEOUT = 30;

	public static final int DEFAULT_TIMEOUT = REQUEST_TIMEOUT;

	/**
	 * With zero retries, the DefaultRetryPolicy built in RequestSender makes one attempt, which
	 * may last 30 × 1000 = 30000 ms.
	 */
	public static final int DEFAULT_RETRY_COUNT = 0;

	/**
	 * Encoding of a request body.
	 */
	public enum REQUEST_FORMAT {
		JSON
	}

	/**
	 * Kind of a request: its HTTP method, whether it goes to the fleet's own API and whether the
	 * fleet access token is added to it.
	 */
	public enum REQUEST_TYPE {
		/**
		 * The arguments are the Volley method, ourApi and fleetToken, in that order. The GAPI
		 * types are the only ones with ourApi false, so a token error code in their answers never
		 * parks them.
		 */
		FAPI_AUTH_CODE(Method.POST, true, false),
		FAPI_ACCESS_TOKEN(Method.POST, true, false),
		FAPI_SETTINGS(Method.GET, true, true),
		FAPI_VEHICLE_TYPES(Method.GET, true, true),
		FAPI_NEARBY_DRIVERS(Method.GET, true, true),
		PAPI_LOGIN(Method.POST, true, true),
		PAPI_REGISTER(Method.POST, true, true),
		PAPI_PASSWORD_EMAIL(Method.POST, true, true),
		PAPI_TOKEN_REFRESH(Method.POST, true, false),
		PAPI_PASSWORD_CHANGE(Method.POST, true, false),
		PAPI_BOOKING_CREATE(Method.POST, true, false),
		PAPI_BOOKINGS(Method.GET, true, false),
		PAPI_BOOKING(Method.GET, true, false),
		PAPI_BOOKING_PAYMENT_ERROR(Method.POST, true, false),
		PAPI_PAYPAL_CONFIRM(Method.POST, true, false),
		PAPI_LOCATIONS_FARE(Method.POST, true, true),
		PAPI_VOUCHER(Method.GET, true, true),
		BAPI_CARDS(Method.GET, true, false),
		BAPI_CARD_CREATE(Method.POST, true, false),
		BAPI_CARD_DELETE(Method.DELETE, true, false),
		BAPI_PAYMENT_METHODS(Method.GET, true, false),
		BAPI_CARD_CREATE_PAYU_LAM(Method.POST, true, false),
		GAPI_REVERSE_GEOCODE(Method.GET, false, false),
		GAPI_AUTOCOMPLETE(Method.GET, false, false),
		GAPI_PLACE_DETAILS(Method.GET, false, false),
		GAPI_TEXT_SEARCH(Method.GET, false, false);

		private final int method;
		private final boolean ourApi;
		private final boolean fleetToken;

		REQUEST_TYPE(int method, boolean ourApi, boolean fleetToken) {
			this.method = method;
			this.ourApi = ourApi;
			this.fleetToken = fleetToken;
		}

		/**
		 * One of com.android.volley.Request.Method.
		 */
		public int getMethod() {
			return method;
		}

		public boolean isOurApi() {
			return ourApi;
		}

		public boolean acceptsFleetAccessToken() {
			return fleetToken;
		}
	}
}
