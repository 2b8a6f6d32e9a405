package com.dorsavia.passenger.manager;

import android.content.Context;
import android.text.TextUtils;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.ApiClient;
import com.dorsavia.passenger.constant.CPrefKeys;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.UserAccountEvent;
import com.dorsavia.passenger.model.NotificationMessage;
import com.dorsavia.passenger.model.FleetParams;
import com.dorsavia.passenger.model.Place;
import com.dorsavia.passenger.model.UserAccount;
import com.dorsavia.passenger.util.DebugLog;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

import utilslib.EncryptedPreferences;
import utilslib.KeyProvider;
import utilslib.Log2;
import utilslib.PreferencesWrapper;

/**
 * Keeps the passenger's account (across restarts, in the encrypted preferences), logs in,
 * registers and logs out. The outcome of a login reaches the screens as AppEvents and the account
 * as the sticky UserAccountEvent.
 */
public class UserAccountManager {

    public enum STATE {
        LOGGED_OUT,
        LOGGING_IN,
        LOGGED_IN
    }

    /** What the login form shows in place of a saved password it does not have. */
    static final String SAVED_PASSWORD_PLACEHOLDER = "........";

    private static volatile UserAccountManager instance = null;

    /** Application context. */
    final Context context;

    /** Encrypted preferences holding the account and the last location. */
    private final PreferencesWrapper preferences;

    private UserAccount account = null;

    private volatile STATE state = STATE.LOGGED_OUT;

    private Place lastLocation = null;

    private UserAccountManager(Context context) {
        this.context = context.getApplicationContext();
        // Opened with the same key provider as the vehicle store.
        this.preferences = new EncryptedPreferences(this.context, KeyProvider.getKey(this.context), "k");

        // Loaded even when logged out, so the login form can offer the saved login id.
        account = loadAccount();

        // the user stays logged in across restarts until he logs out
        boolean loggedIn = AppController.getInstance().getPreferences()
                .getBoolean(CPrefKeys.ACTIVE_USER_IS_LOGGED_IN.getKeyStr(), false);
        // Both the persisted flag and a readable account are needed. A sticky event is used, so
        // subscribers that register later still get the account.
        if (loggedIn && account != null) {
            state = STATE.LOGGED_IN;
            EventBus.getDefault().postSticky(new UserAccountEvent(account));
        }
        Log2.debug("[USERACCOUNTMANAGER] started, state = " + state);
    }

    public static UserAccountManager getInstance(Context context) {
        if (instance == null) {
            synchronized (UserAccountManager.class) {
                if (instance == null) {
                    instance = new UserAccountManager(context);
                }
            }
        }
        return instance;
    }

    public STATE getState() {
        return state;
    }

    /** The logged-in or saved account, or null. */
    public UserAccount getAccount() {
        synchronized (this) {
            return account;
        }
    }

    /**
     * Logs in. A password equal to the placeholder the form shows for saved credentials logs in
     * with the saved account of that login id.
     */
    public void login(String loginId, String password) {
        FleetParams fleetParams = FleetManager.getInstance(context).getFleetParams();
        UserAccount saved = getAccount();
        Integer requestId;

        // Set before the request starts; every failure path below sets it back to LOGGED_OUT.
        state = STATE.LOGGING_IN;

        // The placeholder stands for the saved password only when the login id matches the saved
        // account; otherwise it is sent as typed.
        if (SAVED_PASSWORD_PLACEHOLDER.equals(password) && saved != null
                && TextUtils.equals(loginId, saved.getLoginId())) {
            if (saved.hasPassword()) {
                // The request then continues below with the saved password.
                password = saved.getPassword();
            } else {
                Log2.debug("[USERACCOUNTMANAGER] login with the saved token");
                // Without a stored password the saved token is refreshed. The null password tells
                // loginSucceeded to update the saved account instead of building a new one.
                requestId = ApiClient.refreshAccessToken(fleetParams, saved.getAccessToken(),
                        new LoginResponseCallback(this, loginId, null));
                // A null request id means the request never started, so it fails at once with the
                // default text.
                if (requestId == null) {
                    loginFailed(null, -1);
                }
                return;
            }
        }

        requestId = ApiClient.login(fleetParams, loginId, password,
                new LoginResponseCallback(this, loginId, password));
        if (requestId == null) {
            loginFailed(null, -1);
        }
    }

    /** Registers a new passenger, who is logged in when it succeeds. */
    public void register(String firstName, String lastName, String email, String phone, String password) {
        FleetParams fleetParams = FleetManager.getInstance(context).getFleetParams();

        state = STATE.LOGGING_IN;

        Integer requestId = ApiClient.register(fleetParams, firstName, lastName, email, phone, password,
                new LoginResponseCallback(this, email, password));
        if (requestId == null) {
            loginFailed(null, -1);
        }
    }

    /**
     * Login or registration answer. password is null when the saved token was used.
     */
    void loginSucceeded(JSONObject body, String loginId, String password) {
        UserAccount newAccount;
        UserAccount saved = getAccount();

        // A token login updates the saved account in place, keeping the fields the answer lacks.
        if (password == null && saved != null) {
            newAccount = saved;
            newAccount.updateFromJson(body);
        } else {
            newAccount = UserAccount.fromJson(body);
        }

        if (newAccount == null) {
            Log2.error("[USERACCOUNTMANAGER] invalid account received");
            loginFailed(null, -1);
            return;
        }

        newAccount.setLoginId(loginId);
        // Only a password that was actually sent is stored.
        if (password != null) {
            newAccount.setPassword(password);
        }
        // Saved before the password check, so the account is still there for the password change.
        saveAccount(newAccount);

        if (body.optBoolean("must_change_password", false)) {
            // the account is kept for the password change, the user is not logged in yet
            Log2.info("[USERACCOUNTMANAGER] user must change the password");
            // The logged-in flag is not set here, so a restart does not log this user in.
            state = STATE.LOGGED_OUT;
            EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.USER_MUST_CHANGE_PASSWORD));
            return;
        }

        // Persisted, so the next start restores the login in the constructor.
        setLoggedInFlag(true);
        state = STATE.LOGGED_IN;
        // The sticky account is posted before LOGIN, so LOGIN handlers can already read it.
        EventBus.getDefault().postSticky(new UserAccountEvent(newAccount));

        Log2.info("[USERACCOUNTMANAGER] user logged in");
        EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.LOGIN));
    }

    /** A failed login or registration: the user stays logged out and is told why. */
    void loginFailed(String message, int requestId) {
        state = STATE.LOGGED_OUT;

        // Used when no request was sent or the answer had no message.
        if (TextUtils.isEmpty(message)) {
            message = AppController.getInstance().getLocalizedString(R.string.login_failed_check_credentials);
        }
        Log2.warn("[USERACCOUNTMANAGER] login failed: " + message);
        AppController.getInstance().enqueueNotification(new NotificationMessage(null, message, true, 3500, requestId));
    }

    /**
     * Logs out. The saved login id and password stay for the login form unless forgetAccount is
     * true.
     */
    public void logout(boolean forgetAccount) {
        Log2.info("[USERACCOUNTMANAGER] logout");

        state = STATE.LOGGED_OUT;
        setLoggedInFlag(false);
        // Removed so screens that subscribe later do not get the old account.
        EventBus.getDefault().removeStickyEvent(UserAccountEvent.class);

        BookingManager.getInstance(context).stopUpdates();
        BookingManager.getInstance(context).forgetBookings();
        FleetManager.getInstance(context).stopDriverUpdates();
        CreditCardManager.stop();

        if (forgetAccount) {
            synchronized (this) {
                account = null;
                preferences.edit().remove(CPrefKeys.ACTIVE_USER_ACCOUNT.getKeyStr()).commit();
            }
        }

        EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.LOGOUT));
    }

    /** Stores the account, e.g. after its tokens were refreshed. */
    public void saveAccount(UserAccount newAccount) {
        if (newAccount == null) {
            return;
        }

        synchronized (this) {
            account = newAccount;
            JSONObject json = newAccount.toJson();
            if (json != null) {
                preferences.edit().putString(CPrefKeys.ACTIVE_USER_ACCOUNT.getKeyStr(), json.toString()).commit();
            }
        }

        // Announced only while logged in, so an account saved during a password change or after
        // logout is not posted.
        if (state == STATE.LOGGED_IN) {
            EventBus.getDefault().postSticky(new UserAccountEvent(newAccount));
        }
    }

    private UserAccount loadAccount() {
        String json = preferences.getString(CPrefKeys.ACTIVE_USER_ACCOUNT.getKeyStr(), null);
        // A missing, empty or unreadable entry gives null.
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            return UserAccount.fromJson(new JSONObject(json));
        } catch (Exception e) {
            Log2.error("[USERACCOUNTMANAGER] stored account could not be read");
            DebugLog.logException(e, "stored account could not be read");
            return null;
        }
    }

    private void setLoggedInFlag(boolean loggedIn) {
        AppController.getInstance().getPreferences().edit()
                .putBoolean(CPrefKeys.ACTIVE_USER_IS_LOGGED_IN.getKeyStr(), loggedIn).commit();
    }

    /** Keeps the last pickup place of the map; null clears it. */
    public void setLastLocation(Place place) {
        synchronized (this) {
            lastLocation = place;
            // A null place, or one without JSON, removes the stored entry.
            JSONObject json = place != null ? place.toJson() : null;
            if (json != null) {
                preferences.edit().putString(CPrefKeys.LAST_LOCATION.getKeyStr(), json.toString()).commit();
            } else {
                preferences.edit().remove(CPrefKeys.LAST_LOCATION.getKeyStr()).commit();
            }
        }
    }

    /** The last pickup place of the map, or null. */
    public Place getLastLocation() {
        synchronized (this) {
            // Read from the preferences once and cached. A failed read leaves null and is retried
            // on the next call.
            if (lastLocation == null) {
                String json = preferences.getString(CPrefKeys.LAST_LOCATION.getKeyStr(), null);
                if (!TextUtils.isEmpty(json)) {
                    try {
                        lastLocation = Place.fromJson(new JSONObject(json));
                    } catch (Exception e) {
                        DebugLog.logException(e, "stored location could not be read");
                    }
                }
            }
            return lastLocation;
        }
    }
}
