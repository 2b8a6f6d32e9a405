package com.dorsavia.passenger.model.payment;

import com.dorsavia.passenger.util.JsonFields;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the passenger may do with stored cards. JSON: {"cvv_required": false,
 * "add_card_allowed": true, "delete_card_allowed": true}.
 */
public class CardOptions {

	private boolean cvvRequired = false;

	private boolean addCardAllowed = true;

	private boolean deleteCardAllowed = true;

	/**
	 * A null object changes nothing; absent keys keep their values.
	 */
	public void fromJson(JSONObject data) {
		if (data != null) {
			// Each key falls back to its current value, so absent or unreadable keys keep the
			// previous setting and repeated calls merge.
			cvvRequired = JsonFields.getBoolean(data, "cvv_required", cvvRequired);
			addCardAllowed = JsonFields.getBoolean(data, "add_card_allowed", addCardAllowed);
			deleteCardAllowed = JsonFields.getBoolean(data, "delete_card_allowed", deleteCardAllowed);
		}
	}

	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		try {
			result.put("cvv_required", cvvRequired);
			result.put("add_card_allowed", addCardAllowed);
			result.put("delete_card_allowed", deleteCardAllowed);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		// Never null. On a failed put the object may lack some keys.
		return result;
	}

	/**
	 * @return <b>true</b> if the card's CVV must be entered for each booking paid by card.
	 */
	public boolean isCvvRequired() {
		return cvvRequired;
	}

	public boolean isAddCardAllowed() {
		return addCardAllowed;
	}

	public boolean isDeleteCardAllowed() {
		return deleteCardAllowed;
	}
}
