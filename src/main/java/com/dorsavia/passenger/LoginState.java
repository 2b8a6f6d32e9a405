package com.dorsavia.passenger;

/**
 * Screens of LoginActivity.
 */
public enum LoginState {
    /**
     * The first screen. LoginStateCallback logs the current state with each fleet result.
     */
    SPLASH_SCREEN,
    LOGIN_FORM,
    REGISTER_FORM
}
