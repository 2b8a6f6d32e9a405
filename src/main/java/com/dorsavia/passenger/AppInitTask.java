/*
 * Runs app startup work on a background thread for the controller held by the given InitRunnable.
 * It records environment info for crash reports, ensures the logged-in flag and creates the
 * manager singletons. It then registers the app instance on the default EventBus, sets the
 * controller's initialized flag and posts INIT_DONE. If the controller holds a pending intent,
 * that intent is handed to the push notification manager last.
 */
package com.dorsavia.passenger;

import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.manager.BookingManager;
import com.dorsavia.passenger.manager.DeviceManager;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.manager.PushNotificationManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.util.DebugLog;

import de.greenrobot.event.EventBus;
import utilslib.Log2;

class AppInitTask extends AsyncTask<Void,Void,Void> {

    final InitRunnable holder;

    AppInitTask(InitRunnable holder){
        this.holder = holder;
    }

    @Override
    protected Void doInBackground(Void... nothing) {

        long initStartTime = System.currentTimeMillis();
        Log2.debug( "initialization on background started");

        Crashlytics.setString("env_info", DebugLog.getEnvironmentInfo(holder.controller).toString());

        holder.controller.ensureLoggedInFlag();

        // The returned instances are discarded; these calls only make sure each manager is created
        // here, off the main thread.
        DeviceManager      .getInstance(AppController.appInstance);
        UserAccountManager .getInstance(AppController.appInstance);
        BookingManager   .getInstance(AppController.appInstance);
        FleetManager       .getInstance(AppController.appInstance);
        PushNotificationManager.getInstance(AppController.appInstance);

        EventBus.getDefault().register(AppController.appInstance);

        // The flag is set before INIT_DONE is posted, so subscribers reacting to the event already
        // see the controller as initialized.
        holder.controller.initialized.set(true);

        long initFinishTime = System.currentTimeMillis();

        Log2.debug("[APP CONTROLLER] initialization on background finished,\nit took " + (initFinishTime - initStartTime) + " ms," +
                        "\n" + (initFinishTime - holder.controller.getAppCreationTime()) + " ms since app start"
        );

        EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.INIT_DONE));

        // This check comes after initialization and INIT_DONE, so the pending intent is handled by
        // managers that already exist.
        if(holder.controller.pendingIntent != null){
            PushNotificationManager
                    .getInstance(holder.controller)
                    .handleIntent(holder.controller.pendingIntent);
        }

        return null;
    }
}
