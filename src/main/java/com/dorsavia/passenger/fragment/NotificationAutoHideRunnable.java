package com.dorsavia.passenger.fragment;

/**
 * Dismisses the shown notification once its display time is over.
 */
class NotificationAutoHideRunnable implements Runnable {

    final NotificationFragment owner;

    NotificationAutoHideRunnable(NotificationFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // This dismisses whatever notification is showing when it runs, not a particular one.
        owner.dismissNotification();
    }
}
