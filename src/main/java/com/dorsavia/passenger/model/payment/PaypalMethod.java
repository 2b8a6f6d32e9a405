package com.dorsavia.passenger.model.payment;

import android.text.TextUtils;

import com.dorsavia.passenger.util.JsonFields;

import org.json.JSONException;
import org.json.JSONObject;

import utilslib.Log2;

public class PaypalMethod {
	
	// Defaults
	private static boolean acceptCreditCardsDefault = false;
	private static boolean sandboxDefault = false;
	
	
	// Fields
	// ---------------------------------------------
	
	// Custom
	private Boolean acceptCreditCards = false;

	private String clientId = null;

	private Boolean sandbox = false;

	private String type = "";


	// Methods
	//// ==============================================================================================================================================================
	public void fromJson(JSONObject data) {
		if (data != null) {

			if (data.has("paypal_accept_creditcards")) {
				// Read only when the key exists, with acceptCreditCardsDefault passed as the
				// fallback.
				setAcceptCreditCards(JsonFields.getBoolean(data, "paypal_accept_creditcards", acceptCreditCardsDefault));
			}

			if (data.has("paypal_client_id")) {
				setClientId(JsonFields.getString(data, "paypal_client_id"));
			}
			
			if (data.has("sandbox")) {
				// Read only when the key exists, with sandboxDefault passed as the fallback.
				setSandbox(JsonFields.getBoolean(data, "sandbox", sandboxDefault));
			}
			
			if (data.has("type")) {
				setType(JsonFields.getString(data, "type"));
			}
		}
	}
	
	
	public JSONObject toJson() {
		JSONObject result = new JSONObject();		
		
		try {
			// The two Boolean flags are always written. A null clientId drops its key.
			result.put("paypal_accept_creditcards", this.acceptCreditCards);
			result.put("paypal_client_id", this.clientId);
			result.put("sandbox", this.sandbox);
			result.put("type", this.type);
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	
	/**
	 * @return <b>true</b> if the value changed.
	 */
	public boolean setAcceptCreditCards(boolean value) {
		boolean changed = false;

		// The boxed field is unboxed here. It starts as false and this setter takes a primitive,
		// so it never holds null.
		if (acceptCreditCards.booleanValue() != value) {
			Log2.debug("[FLEETPARAMS] value changed");
			this.acceptCreditCards = value; 
			changed = true;
		} else {
			changed = false;
		}

		return changed;
	}
	
	
	//// ==============================================================================================================================================================
	
	
	/**
	 * @return returns <b>"true"</b> if the value exists.
	 */
	public boolean hasClientId() {
		return (TextUtils.isEmpty(clientId) == false);
	}
	
	/**
	 * @return the value. It is <b>null</b> by default.
	 */
	public String getClientId() {
		return clientId;
	}
	
	/**
	 * @return <b>true</b> if the value changed.
	 */
	public boolean setClientId(String value) {
		boolean changed = false;

		// Null and "" are treated alike. An empty value clears to null, an equal value returns
		// false, and empty on an unset id returns false.
		if (hasClientId() == true) {
			if (TextUtils.isEmpty(value) == true) {
				Log2.debug("[FLEETPARAMS] value cleared");
				clientId = null;
				changed = true;
			} else if (clientId.equals(value) == false) {
				Log2.debug("[FLEETPARAMS] value changed");
				clientId = value; 
				changed = true;
			} else {
				changed = false;
			}
		} else {
			if (TextUtils.isEmpty(value) == false) {
				Log2.debug("[FLEETPARAMS] new value set");
				
				clientId = value; 
				changed = true;
			}
		}

		return changed;
	}
	
	
	//// ==============================================================================================================================================================

	
	/**
	 * @return <b>true</b> if the value changed.
	 */
	public boolean setSandbox(boolean value) {
		boolean changed = false;

		// The boxed field is unboxed here. It starts as false and this setter takes a primitive,
		// so it never holds null.
		if (sandbox.booleanValue() != value) {
			Log2.debug("[FLEETPARAMS] value changed");
			this.sandbox = value; 
			changed = true;
		} else {
			changed = false;
		}

		return changed;
	}
	
	//// PAYMENT METHOD TYPE PAYPAL
	// =============================================================================================
	
	
	public boolean hasType() {
		return (TextUtils.isEmpty(type) == false);
	}
	
	/**
	 * Case-sensitive exact match on "paypal".
	 */
	public boolean isPaypal() {
		return "paypal".equals(type);
	}
	
	public String getType() {
		return type;
	}
	
	/**
	 * Empty input clears to null, not back to "". Returns true only on a real change.
	 */
	public boolean setType(String type) {
		boolean changed = false;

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
