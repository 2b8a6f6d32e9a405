/*
 * Completes fleet token acquisition once a response carries a non-empty "access_token". It stores
 * the token in the controller's preferences, clears the pending token request id, and replays
 * every request parked in requestsAwaitingFleetToken through addToRequestQueue. All of this
 * happens under the controller's requestLock. Any failure logs, enqueues an error notification and
 * clears the request id, leaving the parked requests in the map.
 */
package com.dorsavia.passenger;

import android.text.TextUtils;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.api.ApiRequest;
import com.dorsavia.passenger.api.ResponseCallback;
import com.dorsavia.passenger.constant.CPrefKeys;
import com.dorsavia.passenger.event.ResponseEvent;
import com.dorsavia.passenger.model.NotificationMessage;
import com.dorsavia.passenger.util.JsonFields;

import java.util.Iterator;
import java.util.Map;

import utilslib.Log2;

class FleetAccessTokenHandler extends ResponseCallback {

    final AppController controller;

    FleetAccessTokenHandler(AppController controller){
        this.controller = controller;
    }

    @Override
    protected void onResponse(ResponseEvent ev){

        boolean failed = true;
        if(!ev.hasError() && ev.body != null && ev.body.has("access_token")) {
            String accessToken = JsonFields.getString(ev.body, "access_token");
            if(!TextUtils.isEmpty(accessToken)) {
                failed = false;
                // Saving, clearing the id and draining the map under one hold of requestLock means
                // code taking the same lock sees either none of these steps or all of them.
                synchronized (controller.requestLock) {
                    // commit() writes the preferences synchronously, so the token is stored before
                    // any parked request is re-queued.
                    controller
                            .getPreferences()
                            .edit()
                            .putString(
                                    CPrefKeys.FLEET_ACCESS_TOKEN.getKeyStr(),
                                    accessToken)
                            .commit();

                    controller.fleetTokenRequestId = null;

                    Log2.debug("[APP CONTROLLER] dequeuing " + controller.requestsAwaitingFleetToken.size() + " requests");
                    Iterator<Map.Entry<Integer, ApiRequest>> iterator =
                            controller.requestsAwaitingFleetToken.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<Integer, ApiRequest> entry = iterator.next();
                        ApiRequest request = entry.getValue();
                        // Each entry is removed through the iterator before it is re-queued, so
                        // the map can be drained while it is being walked; an empty map simply
                        // skips the loop.
                        iterator.remove();
                        controller.addToRequestQueue(request);
                    }
                }
            }
        }

        if(failed){

            Log2.error("[APP CONTROLLER] refreshing access token failed");
            // The localized backend-connection text is passed as the default for the event's error
            // message.
            String errorMessage =
                    ev.getErrorMessage(
                    AppController.getInstance().getLocalizedString(R.string.msg_error_in_backend_connection));
            final NotificationMessage descriptor =
                    new NotificationMessage(
                            null,
                            errorMessage,
                            true,
                            3500,
                            ev.requestId);
            AppController.getInstance().enqueueNotification(descriptor);

            // The id is reset even on failure, so a new token request can be started later.
            synchronized(controller.requestLock){
                controller.fleetTokenRequestId = null;
            }
        }
    }
}
