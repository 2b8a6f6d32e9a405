package com.dorsavia.passenger.manager;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.dorsavia.passenger.AppController;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dorsavia.passenger.event.SystemEvent;
import com.dorsavia.passenger.util.DebugLog;

import de.greenrobot.event.EventBus;

import utilslib.Log2;

/**
 * State of the device services the app needs: Google Play services, a Google account on the
 * device and the push registration. SystemEvent GCM_DEVICE_REGISTRATION_DONE is posted once the
 * push registration is done.
 */
public class DeviceManager {

    public enum GOOGLE_SERVICES_STATUS {
        OK,
        NO_PLAY_SERVICES_INSTALLED,
        NO_GOOGLE_ACCOUNT_ON_DEVICE,
        GCM_REGISTRATION_NOT_DONE
    }

    /**
     * Volatile, so a thread that skips the lock sees only a fully built instance.
     */
    private static volatile DeviceManager instance = null;

    /** Application context. */
    final Context context;

    /**
     * Starts as not registered; the constructor runs checkStatus at once.
     */
    private volatile GOOGLE_SERVICES_STATUS status = GOOGLE_SERVICES_STATUS.GCM_REGISTRATION_NOT_DONE;

    /** Push registration id, null until registered. */
    private volatile String registrationId = null;

    /** Set while a registration runs in the background. */
    private volatile boolean registering = false;

    private DeviceManager(Context context) {
        this.context = context.getApplicationContext();
        checkStatus();
    }

    public static DeviceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DeviceManager.class) {
                if (instance == null) {
                    instance = new DeviceManager(context);
                }
            }
        }
        return instance;
    }

    /** The last known status; one that is not OK is checked again, e.g. after an account was added. */
    public GOOGLE_SERVICES_STATUS getStatus() {
        // Each call with a status other than OK runs the full check, so on the UI thread it may
        // start a registration task.
        if (status != GOOGLE_SERVICES_STATUS.OK) {
            return checkStatus();
        }
        return status;
    }

    /**
     * Checks the services again. A missing push registration is started: at once off the UI
     * thread, else in the background.
     */
    public GOOGLE_SERVICES_STATUS checkStatus() {
        // The checks run in this order, so the status names the first one that fails.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            status = GOOGLE_SERVICES_STATUS.NO_PLAY_SERVICES_INSTALLED;
        } else if (AccountManager.get(AppController.getInstance()).getAccountsByType("com.google").length == 0) {
            status = GOOGLE_SERVICES_STATUS.NO_GOOGLE_ACCOUNT_ON_DEVICE;
        } else if (registrationId == null) {
            status = GOOGLE_SERVICES_STATUS.GCM_REGISTRATION_NOT_DONE;
            // register blocks, so on the UI thread it goes to a task, and the registering flag
            // keeps repeated checks from starting a second one.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                if (!registering) {
                    registering = true;
                    new DeviceRegistrationTask(this).execute();
                }
            } else {
                // Off the UI thread the registration runs on the calling thread, so checkStatus
                // returns only after it ends.
                register();
            }
        } else {
            status = GOOGLE_SERVICES_STATUS.OK;
        }

        Log2.debug("[DEVICEMANAGER] services status: " + status);
        return status;
    }

    /** Registers for push messages with the fleet's sender id; blocks. */
    void register() {
        String senderId = FleetManager.getInstance(context).getFleetParams().getGcmSenderId();
        if (TextUtils.isEmpty(senderId)) {
            Log2.warn("[DEVICEMANAGER] no push sender id, registration not possible");
            // Cleared so a later check can try again, e.g. once fetched fleet settings carry a
            // sender id.
            registering = false;
            return;
        }

        try {
            registrationId = GoogleCloudMessaging.getInstance(context).register(senderId);
            status = GOOGLE_SERVICES_STATUS.OK;
            Log2.info("[DEVICEMANAGER] push registration done");
        } catch (Exception e) {
            Log2.error("[DEVICEMANAGER] push registration failed", e);
            DebugLog.logException(e, "push registration failed");
        }
        // Cleared on failure too, so the next check on the UI thread starts a new task.
        registering = false;

        // The event is posted only when an id was obtained.
        if (registrationId != null) {
            EventBus.getDefault().post(new SystemEvent(SystemEvent.TYPE.GCM_DEVICE_REGISTRATION_DONE));
        }
    }
}
