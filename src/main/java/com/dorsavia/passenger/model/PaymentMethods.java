/*
 * Holds the fleet's payment settings as one long-lived object per payment method plus the
 * card-on-delivery flag and the card and prepaid options. loadJson merges a settings object into
 * these objects in place, routing each method entry by its type string, and saveJson writes every
 * method back out. Because the objects are created once and only mutated, callers holding a
 * getter's result see later loads.
 */
package com.dorsavia.passenger.model;

import com.dorsavia.passenger.model.payment.BraintreeMethod;
import com.dorsavia.passenger.model.payment.CardOptions;
import com.dorsavia.passenger.model.payment.CashMethod;
import com.dorsavia.passenger.model.payment.OtherMethod;
import com.dorsavia.passenger.model.payment.PaypalMethod;
import com.dorsavia.passenger.model.payment.PayuLamMethod;
import com.dorsavia.passenger.model.payment.PayuMethod;
import com.dorsavia.passenger.model.payment.PrepaidOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment features of the fleet (mobile settings "payment" object):
 * {"methods": [{"type": "cash"}, {"type": "paypal_disabled", "paypal_client_id": "…", ...}, ...],
 * "card_on_delivery_enabled": false, "card_options": {CardOptions}, "prepaid_options":
 * {PrepaidOptions}}. A method is enabled when its entry has the bare type ("cash", "braintree" =
 * card payments through the gateway, "paypal", "payu" = PayU invoice, "payu_lam", "other").
 * The "_disabled" names are the base type plus a suffix, e.g. "cash" and "cash_disabled"; both
 * route to the same method object.
 */
public class PaymentMethods {
	/**
	 * Each disabled name is built once, when the class loads, by appending the suffix to the base
	 * name as it stands then; for example cash gives cash_disabled.
	 */
	public static String braintree = "braintree";
	public static String braintreeDisabled = braintree + "_disabled";
	public static String cash = "cash";
	public static String cashDisabled = cash + "_disabled";
	public static String paypal = "paypal";
	public static String paypalDisabled = paypal + "_disabled";
	public static String payu = "payu";
	public static String payuDisabled = payu + "_disabled";
	public static String payuLam = "payu_lam";
	public static String payuLamDisabled = payuLam + "_disabled";
	public static String other = "other";
	public static String otherDisabled = other + "_disabled";

	/**
	 * Created eagerly and never replaced, so the getters never return null and always hand out the
	 * same instances.
	 */
	private BraintreeMethod braintreeMethod = new BraintreeMethod();
	private CashMethod cashMethod = new CashMethod();
	private PaypalMethod paypalMethod = new PaypalMethod();
	private PayuMethod payuMethod = new PayuMethod();
	private PayuLamMethod payuLamMethod = new PayuLamMethod();
	private OtherMethod otherMethod = new OtherMethod();
	private boolean cardOnDeliveryEnabled = false;
	private CardOptions cardOptions = new CardOptions();
	private PrepaidOptions prepaidOptions = new PrepaidOptions();

	/**
	 * A null object changes nothing; absent keys keep their values.
	 */
	public void loadJson(JSONObject json) {
		if (json != null) {
			JSONArray methods = json.optJSONArray("methods");
			// A missing or non-array "methods" value leaves all six method objects as they were.
			if (methods != null) {
				loadFromJsonArray(methods);
			}
			cardOnDeliveryEnabled = json.optBoolean("card_on_delivery_enabled", cardOnDeliveryEnabled);
			// optJSONObject yields null when the key is absent or not an object, and that null is
			// passed straight to fromJson.
			cardOptions.fromJson(json.optJSONObject("card_options"));
			prepaidOptions.fromJson(json.optJSONObject("prepaid_options"));
		}
	}

	/**
	 * The target object is written into, not replaced. If a put throws, the trace is printed and
	 * the keys after it are skipped, while the keys already written stay.
	 */
	public void saveJson(JSONObject json) {
		try {
			JSONArray methods = new JSONArray();
			// Always six entries in a fixed order; reading them back routes by type, so the order
			// does not matter to loadJson.
			toJsonArray(methods);
			json.put("methods", methods);
			json.put("card_on_delivery_enabled", cardOnDeliveryEnabled);
			json.put("card_options", cardOptions.toJson());
			json.put("prepaid_options", prepaidOptions.toJson());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Entries are applied in array order, so a repeated type calls fromJson again on the same
	 * object. For [{"type":"cash_disabled"}, 5, {"type":"card"}], cashMethod is updated, 5 fails
	 * getJSONObject and is skipped after its trace is printed, and "card" matches no branch and is
	 * ignored.
	 */
	public void loadFromJsonArray(JSONArray jsonArray) {
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject jsonMethod = jsonArray.getJSONObject(i);
				// Entries without a type key are skipped silently.
				if (jsonMethod.has("type")) {
					String type = jsonMethod.getString("type");
					if (type.equals(PaymentMethods.braintree) || type.equals(PaymentMethods.braintreeDisabled)) {
						braintreeMethod.fromJson(jsonMethod);
					} else if (type.equals(PaymentMethods.cash) || type.equals(PaymentMethods.cashDisabled)) {
						cashMethod.fromJson(jsonMethod);
					} else if (type.equals(PaymentMethods.paypal) || type.equals(PaymentMethods.paypalDisabled)) {
						paypalMethod.fromJson(jsonMethod);
					} else if (type.equals(PaymentMethods.payu) || type.equals(PaymentMethods.payuDisabled)) {
						payuMethod.fromJson(jsonMethod);
					} else if (type.equals(PaymentMethods.payuLam) || type.equals(PaymentMethods.payuLamDisabled)) {
						payuLamMethod.fromJson(jsonMethod);
					} else if (type.equals(PaymentMethods.other) || type.equals(PaymentMethods.otherDisabled)) {
						otherMethod.fromJson(jsonMethod);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Appends to the given array without clearing it, so any existing elements stay ahead of the
	 * six methods.
	 */
	public void toJsonArray(JSONArray jsonArray) {
		jsonArray.put(braintreeMethod.toJson());
		jsonArray.put(cashMethod.toJson());
		jsonArray.put(paypalMethod.toJson());
		jsonArray.put(payuMethod.toJson());
		jsonArray.put(payuLamMethod.toJson());
		jsonArray.put(otherMethod.toJson());
	}

	public BraintreeMethod getBraintreeMethod() {
		return braintreeMethod;
	}

	public CashMethod getCashMethod() {
		return cashMethod;
	}

	public PaypalMethod getPaypalMethod() {
		return paypalMethod;
	}

	public PayuMethod getPayuMethod() {
		return payuMethod;
	}

	public PayuLamMethod getPayuLamMethod() {
		return payuLamMethod;
	}

	public OtherMethod getOtherMethod() {
		return otherMethod;
	}

	public boolean isCardOnDeliveryEnabled() {
		return cardOnDeliveryEnabled;
	}

	public CardOptions getCardOptions() {
		return cardOptions;
	}

	public PrepaidOptions getPrepaidOptions() {
		return prepaidOptions;
	}
}
