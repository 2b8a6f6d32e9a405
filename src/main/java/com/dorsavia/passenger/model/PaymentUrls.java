package com.dorsavia.passenger.model;

import android.text.TextUtils;

import com.dorsavia.passenger.util.DebugLog;
import com.dorsavia.passenger.util.JsonFields;

import utilslib.Log2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The four payment strings; each is written to json only when non-empty.
 */
public class PaymentUrls {

	private String paymentUrl = null;
	private String cancelUrl = null;
	private String returnUrl = null;
	private String paymentReference = null;

	/**
	 * Empty strings are omitted, so a round trip turns "" into an absent field. Returns null if
	 * serialization fails.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// Check if a payment url exists
			if (hasPaymentUrl()) {
				json.put("payment_url", getPaymentUrl());
			}
			// Check if a cancel url exists
			if (hasCancelUrl()) {
				json.put("cancel_url", getCancelUrl());
			}
			// Check if a return url exists
			if (hasReturnUrl()) {
				json.put("return_url", getReturnUrl());
			}
			// Check if a payment reference exists
			if (hasPaymentReference()) {
				json.put("payment_reference", getPaymentReference());
			}
		}
		catch (JSONException e) {
			Log2.warn("serialization failed");
			DebugLog.logException(e, "serialization failed");
			return null;
		}
		return json;
	}

	/**
	 * Returns null when none of the four keys is present.
	 */
	public static PaymentUrls fromJson(JSONObject json) {
		PaymentUrls urls = new PaymentUrls();
		// Parse the json and populate the details of the object
		if (!urls.updateFromJson(json)) {
			return null;
		}
		return urls;
	}

	/**
	 * Counts a key as a change even when its value is empty, so a present but blank field still
	 * makes fromJson succeed.
	 */
	public boolean updateFromJson(JSONObject json) {
		boolean hasChanges = false;
		if (json != null) {
			// Check if a payment url exists
			if (json.has("payment_url")) {
				setPaymentUrl(JsonFields.getString(json, "payment_url"));
				hasChanges = true;
			}
			// Check if a cancel url exists
			if (json.has("cancel_url")) {
				setCancelUrl(JsonFields.getString(json, "cancel_url"));
				hasChanges = true;
			}
			// Check if a return url exists
			if (json.has("return_url")) {
				setReturnUrl(JsonFields.getString(json, "return_url"));
				hasChanges = true;
			}
			// Check if a payment reference exists
			if (json.has("payment_reference")) {
				setPaymentReference(JsonFields.getString(json, "payment_reference"));
				hasChanges = true;
			}
		}
		return hasChanges;
	}

	public boolean hasPaymentUrl() {
		return !TextUtils.isEmpty(paymentUrl);
	}

	public String getPaymentUrl() {
		return paymentUrl;
	}

	public void setPaymentUrl(String paymentUrl) {
		this.paymentUrl = paymentUrl;
	}

	public boolean hasCancelUrl() {
		return !TextUtils.isEmpty(cancelUrl);
	}

	public String getCancelUrl() {
		return cancelUrl;
	}

	public void setCancelUrl(String newCancelUrl) {
		cancelUrl = newCancelUrl;
	}

	public boolean hasReturnUrl() {
		return !TextUtils.isEmpty(getReturnUrl());
	}

	public String getReturnUrl() {
		return returnUrl;
	}

	public void setReturnUrl(String returnUrl) {
		this.returnUrl = returnUrl;
	}

	public boolean hasPaymentReference() {
		return !TextUtils.isEmpty(paymentReference);
	}

	public String getPaymentReference() {
		return paymentReference;
	}

	public void setPaymentReference(String paymentReference) {
		this.paymentReference = paymentReference;
	}
}
