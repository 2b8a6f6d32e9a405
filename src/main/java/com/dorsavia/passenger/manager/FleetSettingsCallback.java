/*
 * Handles the reply to the fleet settings request that FleetSettingsFetchTask sends. On success it
 * takes the body's "settings" object, merges it into the fleet manager's FleetParams, runs the
 * task's optional completion runnable and posts FLEET_SETTINGS_UPDATED. On a backend error it
 * queues a localized notification instead. Each branch clears the manager's fetchingSettings flag,
 * including a missing settings object and a JSON parse failure.
 */
package com.dorsavia.passenger.manager;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.ResponseCallback;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.ResponseEvent;
import com.dorsavia.passenger.model.NotificationMessage;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

import utilslib.Log2;

class FleetSettingsCallback extends ResponseCallback {

    final FleetSettingsFetchTask task;

    FleetSettingsCallback(FleetSettingsFetchTask task) {
        super();
        this.task = task;
    }

    @Override
    protected void onResponse(ResponseEvent event) {

        if (!event.hasError()) {
            // Needs a non-null body whose "settings" value is a JSON object; a missing key or a
            // non-object value falls to the else branch, which only clears the flag.
            if (event.body != null && event.body.has("settings") && event.body.optJSONObject("settings") != null)
                try {
                    if (event.body.has("settings")) {
                        JSONObject settings = event.body.getJSONObject("settings");

                        task.fleetManager.getFleetParams().updateFromJson(settings);
                        // The flag is cleared before the completion runnable and the event, so
                        // code reacting to either is not blocked by a fetch still marked as
                        // running.
                        task.fleetManager.fetchingSettings.set(false);
                        Log2.info("Fetching fleet settings on background finished successfully.");
                        if (task.onComplete != null)
                            task.onComplete.run();
                        EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.FLEET_SETTINGS_UPDATED));
                    }
                } catch (JSONException e) {
                    // A parse failure neither runs onComplete nor posts the update event.
                    e.printStackTrace();
                    task.fleetManager.fetchingSettings.set(false);
                }
            else
                task.fleetManager.fetchingSettings.set(false);

        } else if (event.hasError()) {
            // The localized backend-connection message is passed as the fallback text for when the
            // event carries no error message of its own.
            String errorBody = event.getErrorMessage(AppController.getInstance().getLocalizedString(R.string.msg_error_in_backend_connection));
            NotificationMessage errorMessage = new NotificationMessage(null, errorBody, true, 3500, event.requestId);
            AppController.getInstance().enqueueNotification(errorMessage);
            // The flag is reset on errors too, so a later fetch can be started.
            task.fleetManager.fetchingSettings.set(false);
        }
    }
}
