/*
 * Pairs each login or registration validation failure with the view to focus and the message
 * resource to show, which showValidationError reads through the two getters.
 */
package com.dorsavia.passenger;

import com.cabmeapp.android.passenger.R;

/**
 * Enum representing input elements that can cause login validation error
 */
public enum LoginValidationError {

    LOGIN_EMAIL_MISSING(R.id.input_login_id, R.string.input_error_email_required),
    LOGIN_EMAIL_INVALID(R.id.input_login_id, R.string.input_error_email_invalid),

    LOGIN_PASSWORD_MISSING(R.id.input_login_password, R.string.input_error_password_required),
    LOGIN_CHECK_CREDENTIALS(R.id.input_login_password, R.string.login_failed_check_credentials),

    REGISTER_EMAIL_MISSING(R.id.input_login_register_email, R.string.input_error_email_required),
    REGISTER_EMAIL_INVALID(R.id.input_login_register_email, R.string.input_error_email_invalid),

    REGISTER_PASSWORD_MISSING(R.id.input_login_register_password, R.string.input_error_password_required),
    REGISTER_PASSWORD_INVALID(R.id.input_login_register_password, R.string.input_error_password_invalid),
    REGISTER_PASSWORD_TOO_SHORT(R.id.input_login_register_password, R.string.input_error_password_too_short),

    REGISTER_PASSWORDS_DOESNT_MATCH(R.id.input_login_register_confirm_password, R.string.input_error_passwords_doesnt_match),
    REGISTER_PASSWORD_CONFIRMATION_MISSING(R.id.input_login_register_confirm_password, R.string.input_error_password_confirmation_required),

    REGISTER_FIRST_NAME_MISSING(R.id.input_login_register_first_name, R.string.register_form_dialog_error_first_name),
    REGISTER_LAST_NAME_MISSING(R.id.input_login_register_last_name, R.string.register_form_dialog_error_last_name),

    REGISTER_PHONE_NUMBER_MISSING(R.id.input_login_register_phone_number, R.string.input_error_phone_required),
    REGISTER_PHONE_NUMBER_INVALID(R.id.input_login_register_phone_number, R.string.register_form_dialog_error_phone),

    REGISTER_TERMS_NOT_ACCEPTED(R.id.checkbox_login_register_accept_terms, R.string.register_form_dialog_error_tos);

    /**
     * A view id from the login layout; showValidationError calls requestFocus on the view it
     * names.
     */
    private final int associatedViewResId;
    final int stringResId;

    /**
     * Create enum element
     *
     * @param associatedViewResId resource id of the input that contains invalid/missing value
     * @param stringResId         resource id of validation error string
     */
    private LoginValidationError(int associatedViewResId, int stringResId) {
        this.associatedViewResId = associatedViewResId;
        this.stringResId = stringResId;
    }

    /**
     * Overloads equals for this type instead of overriding Object.equals, so collections still use
     * the inherited identity equality; since enum constants are singletons, comparing names gives
     * the same result as ==.
     */
    public boolean equals(LoginValidationError other) {
        if (other == null) {
            return false;
        } else {
            return this.name().equals(other.name());
        }
    }

    /**
     * Returns the string resource id, which showValidationError turns into a localized message.
     */
    public int getErrorMessageResId() {
        return stringResId;
    }

    public int getAssociatedViewResId() {
        return associatedViewResId;
    }
}
