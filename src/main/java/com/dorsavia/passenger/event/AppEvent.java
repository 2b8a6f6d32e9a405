package com.dorsavia.passenger.event;

/**
 * Application-wide notice posted on the EventBus; subscribers look at type only.
 */
public class AppEvent {

	public enum TYPE {
		INIT_DONE,
		LOGIN,
		LOGOUT,
		USER_MUST_CHANGE_PASSWORD,
		NOTIFICATION_MESSAGE_AVAILABLE,
		FLEET_SETTINGS_UPDATED,
		FLEET_VEHICLE_TYPES_UPDATED,
		DRAFT_BOOKING_UPDATED,
		DRIVER_INFO_AVAILABLE
	}

	/**
	 * The event carries nothing but this type; no data travels with it.
	 */
	public final TYPE type;

	public AppEvent(TYPE type) {
		this.type = type;
	}
}
