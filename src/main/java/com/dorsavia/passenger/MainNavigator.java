package com.dorsavia.passenger;

/**
 * Navigation between the views of the main screen, for the menus
 *
 */
public interface MainNavigator {

    /**
     * Handle user action
     * @param action the action to call
     * @param bookingId booking id if action is {@link MainActivity.ACTION#START_TRACKING}, otherwise null
     */
    void handleAction(MainActivity.ACTION action, String bookingId);
}
