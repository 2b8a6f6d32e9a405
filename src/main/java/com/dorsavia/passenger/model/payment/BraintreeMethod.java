/*
 * Holds the settings used to start the Braintree gateway and moves them to and from JSON. fromJson
 * copies each key only when it is present and passes all values except the test flag through their
 * setters, so an empty string becomes null and a missing key leaves the current value in place.
 * toJson writes the fields back under the same keys, so the two methods round-trip each other.
 * Each setter returns whether the stored value changed, which lets callers detect updated
 * settings.
 */
package com.dorsavia.passenger.model.payment;

import android.text.TextUtils;

import com.dorsavia.passenger.constant.CommonParams.PAYMENT_GATEWAY_OPERATOR;
import com.dorsavia.passenger.util.JsonFields;

import org.json.JSONException;
import org.json.JSONObject;

import utilslib.Log2;

/**
 * Parameters to initialize Braintree payment gateway.
 */

public class BraintreeMethod {
	
	// Fields
	// ---------------------------------------------
	
	// Custom
	private String clientSideEncryptionKey = null;

	private String paymentGatewayUrl = null;

	/**
	 * Null means no operator is set, and toJson then leaves the operator key out.
	 */
	private PAYMENT_GATEWAY_OPERATOR paymentGatewayOperator = null;
	
	private String type = null;

	/**
	 * Stays false unless fromJson finds the test-mode key.
	 */
	private boolean testMode = false;
	

	// Methods
	//// ==============================================================================================================================================================
	
	public void fromJson(JSONObject data) {
		// A null object leaves every field as it was.
		if (data != null) {
			if (data.has("payment_gateway_clientside_encryption_key")) {
				setClientSideEncryptionKey(JsonFields.getString(data, "payment_gateway_clientside_encryption_key"));
			}

			if (data.has("payment_gateway_url")) {
				setPaymentGatewayUrl(JsonFields.getString(data, "payment_gateway_url"));
			}
			
			if (data.has("payment_gateway_operator")) {
				// The parsed name is mapped to an operator and passed on; if the lookup yields
				// null, the setter clears any stored operator.
				setPaymentGatewayOperator(PAYMENT_GATEWAY_OPERATOR.get(JsonFields.getString(data, "payment_gateway_operator")));
			}
			
			if (data.has("type")) {
				setType(JsonFields.getString(data, "type"));
			}

			if (data.has("payment_gateway_test_mode")) {
				// Assigned directly, so unlike the other fields it gets no change tracking or
				// logging.
				testMode = JsonFields.getBoolean(data, "payment_gateway_test_mode", false);
			}
		}
	}

	public JSONObject toJson() {
		JSONObject result = new JSONObject();		
		
		try {
			// org.json's put removes the key when the value is null, so an unset url, key or type
			// is left out of the output instead of being written as null.
			result.put("payment_gateway_url", this.paymentGatewayUrl);
			result.put("payment_gateway_clientside_encryption_key", this.clientSideEncryptionKey);

			// Guarded because the getter returns null when no operator is set, and calling
			// getJsonValue on null would throw.
			if (this.hasPaymentGatewayOperator()) {
				result.put("payment_gateway_operator", this.getPaymentGatewayOperator().getJsonValue());
			}

			result.put("type", this.type);
			result.put("payment_gateway_test_mode", this.testMode);
		} 
		catch (JSONException e) {
			// On failure the trace is printed and whatever was already added is still returned.
			e.printStackTrace();
		}

		return result;
	}
	
	
	/**
	 * @return returns <b>"true"</b> if the value exists.
	 */
	public boolean hasClientSideEncryptionKey() {
		// Null and "" both count as absent.
		return (TextUtils.isEmpty(clientSideEncryptionKey) == false);
	}
	
	/**
	 * @return the value. It is <b>null</b> by default.
	 */
	public String getClientSideEncryptionKey() {
		return clientSideEncryptionKey;
	}

	/**
	 * @return <b>true</b> if the value changed.
	 */
	public boolean setClientSideEncryptionKey(String value) {
		boolean changed = false;

		// Worked cases: stored "k1" with value "" stores null and returns true; stored "k1" with
		// "k1" returns false; nothing stored with null or "" returns false and changes nothing.
		if (hasClientSideEncryptionKey() == true) {
			if (TextUtils.isEmpty(value) == true) {
				Log2.debug("[FLEETPARAMS] value cleared");
				clientSideEncryptionKey = null;
				changed = true;
			} else if (clientSideEncryptionKey.equals(value) == false) {
				Log2.debug("[FLEETPARAMS] value changed");
				clientSideEncryptionKey = value; 
				changed = true;
			} else {
				changed = false;
			}
		} else {
			// An empty value is never stored, so the field holds either null or a non-empty
			// string.
			if (TextUtils.isEmpty(value) == false) {
				Log2.debug("[FLEETPARAMS] new value set");
				
				clientSideEncryptionKey = value;
				changed = true;
			}
		}

		return changed;
	}

	/**
	 * @return <b>true</b> if the gateway runs against its test environment.
	 */
	public boolean isTestMode() {
		return testMode;
	}

	public boolean hasPaymentGatewayUrl() {
		return (TextUtils.isEmpty(paymentGatewayUrl) == false);
	}
	
	public String getPaymentGatewayUrl() {
		return paymentGatewayUrl;
	}
	
	public boolean setPaymentGatewayUrl(String value) {
		boolean changed = false;

		// Same rules as the key setter: empty input clears to null, and equal input reports no
		// change.
		if (hasPaymentGatewayUrl() == true) {
			if (TextUtils.isEmpty(value) == true) {
				Log2.debug("[FLEETPARAMS] value cleared");
				paymentGatewayUrl = null;
				changed = true;
			} else if (paymentGatewayUrl.equals(value) == false) {
				Log2.debug("[FLEETPARAMS] value changed");
				paymentGatewayUrl = value; 
				changed = true;
			} else {
				changed = false;
			}
		} else {
			if (TextUtils.isEmpty(value) == false) {
				Log2.debug("[FLEETPARAMS] new value set");
				
				paymentGatewayUrl = value;
				changed = true;
			}
		}

		return changed;
	}
	
	
	//// ==============================================================================================================================================================
	
	public boolean hasPaymentGatewayOperator() {
		return (paymentGatewayOperator != null);
	}
	
	public PAYMENT_GATEWAY_OPERATOR getPaymentGatewayOperator() {
		return paymentGatewayOperator;
	}
	
	public boolean setPaymentGatewayOperator(PAYMENT_GATEWAY_OPERATOR value) {
		Log2.debug("[FLEETPARAMS] setPaymentGatewayOperator called");
		
		boolean changed = false;

		// Compared with equals, so setting the same operator again returns false.
		if (hasPaymentGatewayOperator() == true) {
			if (value == null) {
				Log2.debug("[FLEETPARAMS]  cleared");
				
				paymentGatewayOperator = null;
				changed = true;
			} else if (paymentGatewayOperator.equals(value) == false) {
				Log2.debug("[FLEETPARAMS] value changed");
				paymentGatewayOperator = value; 
				changed = true;
			} else {
				changed = false;
			}
		} else {
			if (value != null) {
				Log2.debug("[FLEETPARAMS] new value set");
				
				paymentGatewayOperator = value;
				changed = true;
			}
		}

		return changed;
	}
	
	
	
	//// PAYMENT METHOD TYPE BRAINTREE
	// =============================================================================================


	public boolean hasType() {
		return (TextUtils.isEmpty(type) == false);
	}
	
	public boolean isBraintree() {
		// The literal comes first so that a null type gives false instead of throwing.
		return "braintree".equals(type);
	}
	
	public String getType() {
		return type;
	}
	
	public boolean setType(String type) {
		boolean changed = false;

		// hasType() ensures the stored type is non-null before equals is called on it.
		if (hasType() == true) {
			if (TextUtils.isEmpty(type) == true) {
				this.type = null;
				changed = true;
			} else if (getType().equals(type) == false) {
				this.type = type;
				changed = true;
			} else {
				changed = false;
			}
		} else {
			if (TextUtils.isEmpty(type) == false) {
				this.type = type;
				changed = true;
			}
		}

		return changed;
	}
}
