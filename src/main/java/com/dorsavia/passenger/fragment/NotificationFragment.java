/*
 * A full-width banner dialog anchored to the top of the screen that shows queued notifications
 * from AppController one at a time. onResume polls one message and shows it, or dismisses right
 * away if none is queued. A tap on the banner or its button, or the auto-hide timer, calls
 * dismissNotification. Its slide-out animation hands off to NotificationHideListener, which either
 * shows the next queued message or tells the host activity the dialog closed. The dismissing flag,
 * guarded by hideLock, lets only one dismissal run at a time, and displayLock guards posting and
 * removing the auto-hide callback.
 */
package com.dorsavia.passenger.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.model.NotificationMessage;

import utilslib.AppUtils;
import utilslib.Log2;

public class NotificationFragment extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Package-private so NotificationHideListener can hide it once the exit animation ends.
     */
    View container;

    private TextView titleView;
    private TextView messageView;

    private ImageButton clearButton;

    public static NotificationFragment newInstance() {
        return new NotificationFragment();
    }

    /**
     * The message on display. NotificationHideListener replaces it when another message is queued.
     */
    NotificationMessage notification = null;

    Object displayLock = new Object();
    private Object hideLock = new Object();
    /**
     * Set true when a dismissal starts, and cleared only when another message is shown. After the
     * last message, further dismiss calls do nothing.
     */
    boolean dismissing = false;

    protected int getLayoutId() {
        return R.layout.fragment_notification;
    }

    @Override
    protected boolean dimBackground() {
        return false;
    }

    @Override
    protected boolean hideTitle() {
        return true;
    }

    @Override
    protected void initViews(View view, Bundle savedState) {
        super.initViews(view, savedState);

        // Pins the dialog window to the top center of the screen instead of the default center.
        getDialog().getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        container = getViewById(R.id.container_notification);
        container.setOnClickListener(this);

        titleView = (TextView) getViewById(R.id.text_notification_title);
        messageView = (TextView) getViewById(R.id.text_notification_message);

        clearButton = (ImageButton) getViewById(R.id.button_notification_clear);
        clearButton.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // MATCH_PARENT width makes the banner span the screen, and WRAP_CONTENT keeps it only
            // as tall as its content.
            dialog.getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // fetch the next pending notification
        notification = AppController.getInstance().pollNotification();

        if (notification == null) {
            Log2.warn("notification dialog called, but no notifications available --> closing");
            dismissNotification();

        } else {
            // we did have a notification; show it
            showNotification();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel reports the closure to the host directly, without the exit animation or a check
        // for further queued messages.
        hostActivity.onNotificationDialogClosed();
    }

    @Override
    public void onClick(View v) {
        // dismiss the notification
        dismissNotification();
    }

    public void showNotification() {

        // A null title falls back to the generic error title. An empty message hides the message line.
        String title = (notification.title != null) ? notification.title : resolveString(R.string.dialog_error_title);

        titleView.setText(title);
        messageView.setText(notification.message);

        if (TextUtils.isEmpty(notification.message)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
        }

        // Loaded first but started only after the color and icon are set, so the banner slides in
        // already styled.
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top);

        container.setVisibility(View.VISIBLE);

        // isError marks an error, shown in red with a close icon. Otherwise the banner is a green
        // success with a checkmark.
        if (notification.isError) {
            // error notification
            container.setBackgroundColor(getResources().getColor(R.color.red));
            clearButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_close_white));

        } else {
            // success
            container.setBackgroundColor(getResources().getColor(R.color.green));
            clearButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark_white));
        }

        container.startAnimation(anim);

        // if notification has a display time, schedule an auto-hide
        if (notification.autoHideMillis > 0) {
            // With autoHideMillis of 0 or less, nothing is posted and the banner stays until it is
            // tapped.
            synchronized (displayLock) {
                getHandler().postDelayed(autoHideRunnable, notification.autoHideMillis);
            }
        }
    }

    /**
     * One runnable instance is reused, so removeCallbacks in dismissNotification can cancel
     * whichever auto-hide is pending.
     */
    private Runnable autoHideRunnable = new NotificationAutoHideRunnable(this);

    public void dismissNotification() {
        synchronized (hideLock) {
            // A second call while a dismissal is already running is ignored.
            if (!dismissing) {
                dismissing = true;
                synchronized (displayLock) {
                    getHandler().removeCallbacks(autoHideRunnable);
                }

                // When the host cannot show a dialog, no exit animation starts. The banner then
                // stays as it is and dismissing stays true.
                if (AppUtils.canShowDialog(this.hostActivity)) {
                    // generate the exit animation
                    Animation anim = AnimationUtils.loadAnimation(hostActivity, R.anim.slide_out_top);
                    anim.setAnimationListener(new NotificationHideListener(this));
                    container.startAnimation(anim);
                }
            }
        }
    }

    /**
     * Resolves text through the host activity's localization rather than the fragment's own
     * resources.
     */
    public String resolveString(int resId) {
        return hostActivity.getLocalizedString(resId);
    }
}
