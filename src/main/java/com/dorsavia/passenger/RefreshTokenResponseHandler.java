/*
 * Handles the response to an access-token refresh for the signed-in user. Under requestLock it
 * accepts the response only when there is no error and the request id matches the controller's
 * tokenRefreshRequestId. In that case it updates and saves the account from the body. The pending
 * refresh id is cleared in every case. On success each request waiting in requestsAwaitingRefresh
 * gets the new token and is re-queued; otherwise an attention notification is enqueued and the
 * waiting requests stay in the map.
 */
package com.dorsavia.passenger;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.api.ApiRequest;
import com.dorsavia.passenger.api.ResponseCallback;
import com.dorsavia.passenger.event.ResponseEvent;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.NotificationMessage;
import com.dorsavia.passenger.model.UserAccount;

import java.util.Iterator;
import java.util.Map;

import utilslib.Log2;

class RefreshTokenResponseHandler extends ResponseCallback {

    final AppController controller;

    RefreshTokenResponseHandler(AppController controller){
        this.controller = controller;
    }

    @Override
    protected void onResponse(ResponseEvent ev){

        boolean refreshOk;

        UserAccount account = null;

        synchronized(controller.requestLock){

            refreshOk = false;

            if(!ev.hasError()) {

                // A response from any other request id is rejected, so only the refresh the
                // controller is waiting for can release queued requests.
                if (ev.requestId == controller.tokenRefreshRequestId) {
                    refreshOk = true;

                    UserAccountManager accountManager = UserAccountManager.getInstance(controller.getApplicationContext());
                    account = accountManager.getAccount();

                    if(account != null){
                        // If the JSON is rejected the account is not saved, yet refreshOk stays
                        // true and the waiting requests below are still replayed with the
                        // account's current token.
                        if(account.updateFromJson(ev.body)) {
                            accountManager.saveAccount(account);
                            Log2.debug("refreshed access token successfully persisted to the active user account");
                        } else {
                            Log2.error("received json is invalid");
                        }
                    } else {
                        refreshOk = false;
                        Log2.error("cannot load active user account");
                    }
                } else {
                    Log2.error("request id's doesn't match");
                }
            } else {
                Log2.warn("request for refreshing access token failed");
            }

            // Cleared regardless of outcome so that a new refresh can be requested afterwards.
            controller.tokenRefreshRequestId = null;

            if(refreshOk) {

                Log2.debug("dequeuing " + controller.requestsAwaitingRefresh.size() + " requests");

                Iterator<Map.Entry<Integer, ApiRequest>> iterator =
                        controller.requestsAwaitingRefresh.entrySet().iterator();

                // account is non-null here, because refreshOk only stays true on the branch where
                // the account was loaded.
                String token = account.getAccessToken();

                while (iterator.hasNext()) {
                    Map.Entry<Integer, ApiRequest> entry = iterator.next();
                    ApiRequest request = entry.getValue();
                    iterator.remove();
                    // A request whose token can't be replaced has already been removed from the
                    // map, so after logging it is dropped rather than re-queued.
                    if(request.replaceAccessToken(token)) {
                        controller.addToRequestQueue(request);
                    } else {
                        Log2.error("failed to replace access token from the request: " + request.id);
                    }
                }
            } else {

                Log2.error("refreshing access token failed");

                final AppController app = AppController.getInstance();
                final String errorMessage =
                        ev.getErrorMessage(
                                app.getLocalizedString(R.string.msg_unknown_error_body));

                // Unlike the fleet token errors, this notification carries a title and uses the
                // generic unknown-error text as the default message.
                final NotificationMessage descriptor =
                        new NotificationMessage(
                                app.getLocalizedString(R.string.title_attention),
                                errorMessage,
                                true,
                                -1,
                                ev.requestId);

                app.enqueueNotification(descriptor);
            }
        }
    }
}
