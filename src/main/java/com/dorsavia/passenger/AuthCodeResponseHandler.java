/*
 * Handles the response to an auth-code request, the first of two steps in getting a fleet access
 * token. A non-empty "auth_code" in the body triggers requestFleetAccessToken with the same fleet
 * params and the supplied callback. The new request id is stored on the controller under
 * requestLock. Any other outcome enqueues an error notification and clears the pending request id.
 */
package com.dorsavia.passenger;

import android.text.TextUtils;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.api.ApiClient;
import com.dorsavia.passenger.api.ResponseCallback;
import com.dorsavia.passenger.event.ResponseEvent;
import com.dorsavia.passenger.model.NotificationMessage;
import com.dorsavia.passenger.model.FleetParams;
import com.dorsavia.passenger.util.JsonFields;

class AuthCodeResponseHandler extends ResponseCallback {

    final AppController      controller;
    final FleetParams        params;
    final ResponseCallback   callback;

    AuthCodeResponseHandler(AppController controller, FleetParams params, ResponseCallback callback){
        this.controller = controller;
        this.params     = params;
        this.callback   = callback;
    }

    @Override
    protected void onResponse(ResponseEvent ev){

        // Starts as failed, so an error, a missing body, a missing key or an empty code all fall
        // into the error branch below.
        boolean failed = true;
        if(!ev.hasError() && ev.body != null && ev.body.has("auth_code")) {
            String authCode = JsonFields.getString(ev.body, "auth_code");
            if(!TextUtils.isEmpty(authCode)) {
                failed = false;
                // The request id is written under requestLock, the same lock held wherever this
                // handler and the token handler touch fleetTokenRequestId.
                synchronized (controller.requestLock) {
                    controller.fleetTokenRequestId =
                            ApiClient.requestFleetAccessToken(params, authCode, callback);
                }
            }
        }

        if(failed){
            // The localized backend-connection text is passed as the default that the event's
            // error message is built from.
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

            // Clearing the id lets a later attempt start a fresh token request.
            synchronized(controller.requestLock){
                controller.fleetTokenRequestId = null;
            }
        }
    }
}
