package com.dorsavia.passenger.api;

import com.dorsavia.passenger.event.ResponseEvent;

/**
 * Receives the response of one API request. RequestSender calls it on the main thread, after the
 * same event was posted on the event bus.
 */
public abstract class ResponseCallback {

    /**
     * The event is never null, and its body is at least an empty object.
     */
    protected abstract void onResponse(ResponseEvent event);
}
