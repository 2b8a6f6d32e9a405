package com.dorsavia.passenger.event;

/**
 * Notice about the device or its services, posted on the EventBus.
 */
public class SystemEvent {

	public enum TYPE {
		/**
		 * Posted when registering the device with GCM has finished.
		 */
		GCM_DEVICE_REGISTRATION_DONE
	}

	public final TYPE type;

	public SystemEvent(TYPE type) {
		this.type = type;
	}
}
