package com.dorsavia.passenger.manager;

import com.dorsavia.passenger.api.ResponseCallback;
import com.dorsavia.passenger.event.ResponseEvent;

/**
 * Answer to a login or registration request of UserAccountManager.
 */
class LoginResponseCallback extends ResponseCallback {

    final UserAccountManager manager;
    final String loginId;
    /** Null when the saved token was used instead of a password. */
    final String password;

    LoginResponseCallback(UserAccountManager manager, String loginId, String password) {
        super();
        this.manager = manager;
        this.loginId = loginId;
        this.password = password;
    }

    @Override
    protected void onResponse(ResponseEvent event) {
        if (!event.hasError()) {
            manager.loginSucceeded(event.body, loginId, password);
        } else {
            // A null fallback leaves the message empty when there is none, so loginFailed uses its
            // own login-failed text.
            manager.loginFailed(event.getErrorMessage(null), event.requestId);
        }
    }
}
