package com.dorsavia.passenger.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.MainActivity;

import utilslib.Log2;

/**
 * Turns a push message about a booking into a notification that opens the booking on the main
 * screen. Messages that arrive before the app is initialized wait in AppController until then.
 */
public class PushNotificationManager {

    /** Id of the booking notifications; the booking id is their tag. */
    public static final int NOTIFICATION_ID = 24;

    /** Notification channel of the booking notifications. */
    static final String CHANNEL_ID = "bookings";

    private static volatile PushNotificationManager instance = null;

    /** Application context. */
    final Context context;

    private PushNotificationManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static PushNotificationManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PushNotificationManager.class) {
                if (instance == null) {
                    instance = new PushNotificationManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Handles a push message carrying "booking_id" and "message": the booking is refreshed and,
     * unless it is the one shown on the main screen, a notification is shown whose intent carries
     * the booking id as "m_book_id".
     */
    public void handleIntent(Intent intent) {
        AppController controller = AppController.getInstance();
        if (!controller.isInitialized()) {
            Log2.debug("[PUSH] message kept until the initialization is done");
            // Kept and handled later. A later call with an initialized app clears it.
            controller.setPendingIntent(intent);
            return;
        }
        // Cleared before handling, so a pending message is not shown twice.
        controller.setPendingIntent(null);

        if (intent == null) {
            return;
        }
        String bookingId = intent.getStringExtra("booking_id");
        String message = intent.getStringExtra("message");
        Log2.info("[PUSH] message for booking " + bookingId);

        if (bookingId != null) {
            // Refreshed before the check below, so the booking on screen gets fresh data even
            // without a notification.
            BookingManager.getInstance(context).refreshBooking(bookingId);
        }

        // the main screen already shows the tracked booking
        if (bookingId != null && bookingId.equals(controller.getTrackedBookingId())
                && controller.getCurrentActivity() instanceof MainActivity) {
            return;
        }
        // Without text only the refresh happens.
        if (TextUtils.isEmpty(message)) {
            return;
        }

        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.putExtra("m_book_id", bookingId);
        // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP with
        // SINGLE_TOP reuses a running MainActivity, which then gets the intent as a new one.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every booking uses request code 0, so with FLAG_UPDATE_CURRENT the one shared
        // PendingIntent takes the extras of the latest message.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists changes nothing, so doing it for each message
            // is harmless.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        Notification notification = builder
                .setSmallIcon(R.drawable.map_droplet_with_cab_blue)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();

        // The booking id as tag gives one notification per booking: a new message for the same
        // booking replaces its notification.
        notificationManager.notify(bookingId, NOTIFICATION_ID, notification);
    }
}
