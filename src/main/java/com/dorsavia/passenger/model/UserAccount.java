package com.dorsavia.passenger.model;

import android.text.TextUtils;

import com.dorsavia.passenger.util.DebugLog;
import com.dorsavia.passenger.util.JsonFields;

import org.json.JSONException;
import org.json.JSONObject;

import utilslib.Log2;

/**
 * The passenger's account: identity, profile and the tokens of the session. JSON (the login,
 * register and token answers, every key optional): {"id": "42", "access_token": "…",
 * "login_id": "ann@example.com", "first_name": "Ann", "last_name": "Lee", "email":
 * "ann@example.com", "phone": "+3612345678"}. The password the user typed is kept locally
 * under "password" and never comes from the server.
 */
public class UserAccount {

	/**
	 * What stored data is checked for by isValidFor.
	 */
	public enum VALIDATION_TARGET {
		/** an access token to refresh the session with */
		REFRESH_AUTH_TOKEN,
		/** a login id and a password or token to log in without asking */
		LOGIN
	}

	private String userId;
	private String accessToken;
	private String loginId;
	private String password;
	private String firstName;
	private String lastName;
	private String email;
	private String phone;

	/**
	 * Returns null when the JSON holds no known key.
	 */
	public static UserAccount fromJson(JSONObject json) {
		// A null JSON, or one without any known key, gives null.
		UserAccount account = new UserAccount();
		if (!account.updateFromJson(json)) {
			return null;
		}
		return account;
	}

	/**
	 * Applies the keys present; returns false when the JSON is null or holds no known key.
	 */
	public boolean updateFromJson(JSONObject json) {
		boolean changed = false;
		if (json == null) {
			return false;
		}
		if (json.has("id")) {
			userId = JsonFields.getString(json, "id");
			changed = true;
		}
		if (json.has("access_token")) {
			accessToken = JsonFields.getString(json, "access_token");
			changed = true;
		}
		if (json.has("login_id")) {
			loginId = JsonFields.getString(json, "login_id");
			changed = true;
		}
		// The "password" key is applied whenever present. toJson writes it back, so a round trip
		// through local storage keeps it.
		if (json.has("password")) {
			password = JsonFields.getString(json, "password");
			changed = true;
		}
		if (json.has("first_name")) {
			firstName = JsonFields.getString(json, "first_name");
			changed = true;
		}
		if (json.has("last_name")) {
			lastName = JsonFields.getString(json, "last_name");
			changed = true;
		}
		if (json.has("email")) {
			email = JsonFields.getString(json, "email");
			changed = true;
		}
		if (json.has("phone")) {
			phone = JsonFields.getString(json, "phone");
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
			json.put("id", userId);
			json.put("access_token", accessToken);
			json.put("login_id", loginId);
			json.put("password", password);
			json.put("first_name", firstName);
			json.put("last_name", lastName);
			json.put("email", email);
			json.put("phone", phone);
		}
		catch (JSONException e) {
			Log2.warn("serialization failed");
			DebugLog.logException(e, "serialization failed");
			json = null;
		}
		return json;
	}

	/**
	 * target must not be null: switching on a null enum throws NullPointerException.
	 */
	public boolean isValidFor(VALIDATION_TARGET target) {
		switch (target) {
			case REFRESH_AUTH_TOKEN:
				// Any non-empty token passes; its expiry is not checked here.
				return !TextUtils.isEmpty(accessToken);
			case LOGIN:
				return hasLoginId() && (hasPassword() || !TextUtils.isEmpty(accessToken));
			// No current constant reaches this branch. A constant added later without its own case
			// is reported invalid.
			default:
				return false;
		}
	}

	/**
	 * The passenger id the server gave.
	 */
	public String getUserId() {
		return userId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public boolean hasLoginId() {
		return !TextUtils.isEmpty(loginId);
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public boolean hasPassword() {
		return !TextUtils.isEmpty(password);
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}
}
