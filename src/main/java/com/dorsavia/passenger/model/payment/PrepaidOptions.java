package com.dorsavia.passenger.model.payment;

import com.dorsavia.passenger.util.JsonFields;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How prepaid bookings are sent. JSON: {"use_draft_booking": false}.
 */
public class PrepaidOptions {

	private boolean useDraftBooking = false;

	/**
	 * A null object changes nothing; absent keys keep their values.
	 */
	public void fromJson(JSONObject data) {
		if (data != null) {
			// A key that is absent, JSON null or not a boolean keeps the current value, so a
			// partial object leaves the flag as it was.
			useDraftBooking = JsonFields.getBoolean(data, "use_draft_booking", useDraftBooking);
		}
	}

	public JSONObject toJson() {
		// The flag is always written, so passing this object back to fromJson restores the same
		// value.
		JSONObject result = new JSONObject();
		try {
			result.put("use_draft_booking", useDraftBooking);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * @return <b>true</b> if a prepaid card booking is first sent as a draft, which the payment
	 * then confirms.
	 */
	public boolean useDraftBooking() {
		return useDraftBooking;
	}
}
