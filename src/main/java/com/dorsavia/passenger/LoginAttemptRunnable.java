package com.dorsavia.passenger;

import com.dorsavia.passenger.manager.UserAccountManager;

/**
 * Starts the login request; the outcome arrives as an AppEvent.
 */
class LoginAttemptRunnable implements Runnable {
    final LoginActivity activity;
    /**
     * Held as given; any masked placeholder is passed on unchanged.
     */
    final String password;
    final UserAccountManager userAccountMgr;
    final String loginId;

    LoginAttemptRunnable(LoginActivity activity, String password, UserAccountManager userAccountMgr, String loginId) {
        this.activity = activity;
        this.password = password;
        this.userAccountMgr = userAccountMgr;
        this.loginId = loginId;
    }

    /**
     * Login starts before updateViewState, so the refreshed forms already reflect the running
     * attempt.
     */
    @Override
    public void run() {
        // the manager resolves the masked placeholder of saved credentials itself
        userAccountMgr.login(loginId, password);
        // shows the forms disabled while logging in
        activity.updateViewState();
    }
}
