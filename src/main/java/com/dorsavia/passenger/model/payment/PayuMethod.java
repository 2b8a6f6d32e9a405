/*
 * Holds the type tag of the PayU payment method and moves it to and from JSON under the "type"
 * key. fromJson passes the value through setType, which reports whether it changed, and isPayu
 * checks the tag against "payu".
 */
package com.dorsavia.passenger.model.payment;

import android.text.TextUtils;

import com.dorsavia.passenger.util.JsonFields;

import org.json.JSONException;
import org.json.JSONObject;

public class PayuMethod {
	
	// Fields
	// ---------------------------------------------
	
	private String type = "";
	
	
	// Methods
	//// ==============================================================================================================================================================
	
	public void fromJson(JSONObject data) {
		if (data != null) {
			if (data != null) {
				if (data.has("type")) {
					setType(JsonFields.getString(data, "type"));
				}
			}
			
		}
	}
	
	
	public JSONObject toJson() {
		JSONObject result = new JSONObject();		
		
		try {
			result.put("type", this.type);
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	

	
	//// PAYMENT METHOD TYPE PAYU
	// =============================================================================================
	
	public boolean hasType() {
		return (TextUtils.isEmpty(type) == false);
	}
	
	public boolean isPayu() {
		// The literal comes first, so a cleared (null) type returns false.
		return "payu".equals(type);
	}
	
	public String getType() {
		return type;
	}
	
	public boolean setType(String type) {
		boolean changed = false;

		if (hasType() == true) {
			if (TextUtils.isEmpty(type) == true) {
				// Clearing stores null, not the initial "", so toJson then omits the key, while a
				// fresh object writes an empty type.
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
