package com.dorsavia.passenger;

/**
 * Screens of LoginActivity.
 */
public enum LoginActivity$STATE {
    SPLASH_SCREEN,
    LOGIN_FORM,
    REGISTER_FORM
}
