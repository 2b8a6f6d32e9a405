/*
 * Routes the server's answer to a new booking request. On success the body and request id go to
 * BookingManager.bookingSaved. On failure the error text is logged, queued in AppController as a
 * NotificationMessage that carries the same request id, and posted on the default EventBus as an
 * ERROR BookingEvent with no booking.
 */
package com.dorsavia.passenger.manager;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.ResponseCallback;
import com.dorsavia.passenger.event.BookingEvent;
import com.dorsavia.passenger.event.ResponseEvent;
import com.dorsavia.passenger.model.NotificationMessage;

import de.greenrobot.event.EventBus;

import utilslib.Log2;

/**
 * Answer to a new booking of BookingManager.
 */
class SaveBookingCallback extends ResponseCallback {

    final BookingManager manager;

    SaveBookingCallback(BookingManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    protected void onResponse(ResponseEvent event) {
        if (!event.hasError()) {
            manager.bookingSaved(event.body, event.requestId);
        } else {
            String errorBody = event.getErrorMessage(AppController.getInstance().getLocalizedString(R.string.msg_unknown_error_body));
            Log2.warn("[BOOKINGS] request " + event.requestId + " failed: " + errorBody);
            // The notification is queued before the ERROR event is posted, so listeners reacting
            // to that event find it already enqueued.
            AppController.getInstance().enqueueNotification(new NotificationMessage(null, errorBody, true, 3500, event.requestId));
            EventBus.getDefault().post(new BookingEvent(BookingEvent.TYPE.ERROR, null, event.requestId));
        }
    }
}
