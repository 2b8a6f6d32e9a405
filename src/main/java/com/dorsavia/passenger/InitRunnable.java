package com.dorsavia.passenger;

/**
 * Starts the background initialization of the app (AppInitTask) from the UI thread.
 */
class InitRunnable implements Runnable {

    final AppController controller;

    InitRunnable(AppController controller) {
        // AppInitTask receives this runnable, so it reaches the controller through this field.
        this.controller = controller;
    }

    @Override
    public void run() {
        new AppInitTask(this).execute();
    }
}
