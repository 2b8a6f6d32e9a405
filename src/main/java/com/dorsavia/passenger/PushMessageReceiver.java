package com.dorsavia.passenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorsavia.passenger.manager.PushNotificationManager;

/**
 * Receives the Cloud Messaging messages about a booking and hands them to PushNotificationManager.
 */
public class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // All handling is done in the manager; the receiver only forwards each intent.
        PushNotificationManager.getInstance(context).handleIntent(intent);
    }
}
