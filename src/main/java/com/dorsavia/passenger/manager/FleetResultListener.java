/*
 * Callback reporting whether a fleet request succeeded, plus any error message.
 */
package com.dorsavia.passenger.manager;

import com.dorsavia.passenger.model.NotificationMessage;

public interface FleetResultListener {
    void onResult(boolean success, NotificationMessage message);
}
