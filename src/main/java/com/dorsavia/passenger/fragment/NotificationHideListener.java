package com.dorsavia.passenger.fragment;

import android.view.View;
import android.view.animation.Animation;

import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.model.NotificationMessage;

import utilslib.AnimationListenerAdapter;

/**
 * Runs after the slide-out animation, either chaining to the next queued notification or closing
 * the dialog.
 */
class NotificationHideListener extends AnimationListenerAdapter {

    final NotificationFragment owner;

    NotificationHideListener(NotificationFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        owner.container.setVisibility(View.GONE);

        // attempt to fetch another notification; if there is, set it and reshow view
        NotificationMessage next = null;
        // Both the check and the poll happen in this listener, so a notification queued later is
        // picked up on the next dismiss.
        if (AppController.getInstance().hasNotifications()) {
            next = AppController.getInstance().pollNotification();
        }

        if (next != null) {
            // there was another notification; show it
            owner.notification = next;

            // Clearing dismissing lets the next notification be dismissed again.
            owner.dismissing = false;
            owner.showNotification();

        } else {
            // there was no remaining notifications; close dialog
            owner.dismissing = true;
            owner.hostActivity.onNotificationDialogClosed();
        }
    }
}
