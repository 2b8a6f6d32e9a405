package com.dorsavia.passenger.event;

import com.dorsavia.passenger.model.UserAccount;

/**
 * Sticky event carrying the logged-in account; account is never null.
 */
public class UserAccountEvent {

	/**
	 * Sticky: a subscriber that registers later gets the last posted account at once.
	 */
	public final UserAccount account;

	public UserAccountEvent(UserAccount account) {
		this.account = account;
	}
}
