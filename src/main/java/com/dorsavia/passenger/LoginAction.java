package com.dorsavia.passenger;

/**
 * User and start-up actions handled by LoginActivity.handleAction.
 */
public enum LoginAction {
    SHOW_LOGIN_FORM,
    /**
     * Sent with a null second argument from the keyboard action of the password field.
     */
    LOGIN,
    REQUEST_PASSWORD_CHANGE,
    SHOW_REGISTER_FORM,
    CREATE_ACCOUNT,
    SHOW_COUNTRY_LIST,
    SET_COUNTRY_SELECTED
}
