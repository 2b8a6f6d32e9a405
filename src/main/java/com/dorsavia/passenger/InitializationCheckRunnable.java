package com.dorsavia.passenger;

/**
 * Checks, from BaseActivity.scheduleInitialization, whether the application has finished its
 * start-up.
 */
class InitializationCheckRunnable implements Runnable {

    final BaseActivity activity;

    InitializationCheckRunnable(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Only forwards; checkInitialization decides what happens when start-up is unfinished.
        activity.checkInitialization();
    }
}
