/*
 * Each constant maps to the fixed string returned by getKeyStr, and that string, not the
 * constant's name, is the preference key. Changing a string leaves values saved under the old key
 * behind.
 */
package com.dorsavia.passenger.constant;

/**
 * Keys of the values kept in the app preferences.
 */
public enum CPrefKeys {
	FLEET_ACCESS_TOKEN("fleet_access_token"),
	ACTIVE_USER_IS_LOGGED_IN("active_user_is_logged_in"),
	LAST_VERSION_CHECK_TIMESTAMP("last_version_check_timestamp"),
	LAST_TRACKED_BOOKING("last_tracked_booking"),
	ACTIVE_USER_ACCOUNT("active_user_account"),
	DRAFT_BOOKING("draft_booking"),
	LAST_LOCATION("last_location"),
	BOOKINGS("bookings");

	private final String keyStr;

	CPrefKeys(String keyStr) {
		this.keyStr = keyStr;
	}

	public String getKeyStr() {
		return keyStr;
	}
}
