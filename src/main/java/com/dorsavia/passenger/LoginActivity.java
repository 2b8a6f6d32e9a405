/*
 * Drives the startup splash, the login form and the registration form as a three-state machine
 * held in state (SPLASH_SCREEN, LOGIN_FORM, REGISTER_FORM). View clicks and country selection go
 * through handleAction, and so do the app and system events once initialization finishes.
 * handleAction acts only on the action and state pairs it allows: it switches state, runs the
 * slide animations, validates the forms and hands credentials to the account manager.
 * requestInProgress gates every action. It starts true, each accepted action sets it, and only
 * updateViewState clears it, so requests made before the first updateViewState call are dropped.
 * When the app is initialized, play services are OK and the user is logged in, the activity opens
 * the main screen and finishes, unless isAppObsolete reports a different app id, which shows a
 * one-time obsolete dialog instead.
 */
package com.dorsavia.passenger;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cabmeapp.android.passenger.R;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.EventAttributes;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dorsavia.passenger.fragment.ChangePasswordDialog;
import com.dorsavia.passenger.fragment.CountryListFragment;
import com.dorsavia.passenger.util.DebugLog;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.SystemEvent;
import com.dorsavia.passenger.manager.DeviceManager;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.NotificationMessage;
import com.dorsavia.passenger.model.FleetParams;
import com.dorsavia.passenger.model.UserAccount;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import utilslib.AppUtils;
import utilslib.Log2;
import utilslib.StringUtils;
import utilslib.UiUtils;

/**
 * This is an activity representing the Login and Register screen.
 */
public class LoginActivity extends BaseActivity implements CountrySelectionListener {

    /**
     * app context
     */
    public static Context appContext;

    // register form views
    private EditText registerPasswordInput;
    private EditText confirmPasswordInput;
    CheckBox acceptTermsCheckBox;
    private TextView termsLink;
    private Button createAccountButton;
    private Button cancelRegisterButton;

    private TextView versionLabel;

    // startup views
    View splashAndLoginContainer;
    private View promoContainer;
    private TextView promoText;

    // login views
    View loginFormContainer;
    private EditText loginIdInput;
    private EditText loginPasswordInput;
    private TextView forgotPasswordButton;
    Button signInButton;

    // register views
    View registerButtonContainer;
    Button registerButton;
    View registerFormContainer;
    private ScrollView registerScrollView;
    private EditText firstNameInput;
    private EditText lastNameInput;
    private ImageButton countryButton;
    private EditText phoneInput;
    private EditText emailInput;

    // state and flags
    LoginState state = LoginState.SPLASH_SCREEN;
    /**
     * Starts true, so handleAction ignores every request until updateViewState first runs and sets
     * it false; each accepted action sets it back to true.
     */
    boolean requestInProgress = true;
    /**
     * Set on the first missing-Google-account error so that showServicesError shows that dialog
     * and notification at most once for this activity instance.
     */
    boolean accountErrorShown = false;

    private String cachedValue = null;

    // validated E164 phone number
    private String validatedPhoneNumber = null;

    // cached country codes and region code
    private ArrayList countryCodes = null;
    /**
     * Changed only through onRegionChanged, which ignores empty codes; used as the default region
     * when the typed phone number is turned into E164 form.
     */
    private String regionCode = null;

    // dialogs
    private DialogFragment countryDialog = null;
    private DialogFragment changePasswordDialog = null;
    /**
     * Flipped once by compareAndSet in showObsoleteDialog and never reset here, so the obsolete
     * dialog appears at most once per activity instance.
     */
    private AtomicBoolean obsoleteDialogShown = new AtomicBoolean(false);

    /**
     * While true, showForgotPasswordDialog refuses to open a second dialog; only that method sets
     * it here.
     */
    boolean forgotPasswordVisible = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_login;
    }

    @Override
    protected int getRootViewId() {
        return R.id.root_layout_login_activity;
    }

    /**
     * Binds the views, points the click, editor and focus listeners at this activity, applies the
     * fleet parameters (splash text, whether the terms checkbox shows), seeds the phone region
     * from the device default and registers a fleet state callback. It ends with an early jump to
     * the main screen when everything is already in place.
     */
    @Override
    protected void initLayout(Bundle savedInstanceState) {
        super.initLayout(savedInstanceState);

        DebugLog.log("SCS", "SCSI ...... xxxx Login");

        appContext = getApplicationContext();

        // detect UI elements
        splashAndLoginContainer = findViewById(R.id.container_splash_and_login);
        promoContainer = findViewById(R.id.container_login_promo);
        promoText = (TextView) findViewById(R.id.text_login_promo);

        // use custom splash text, if set
        if (!TextUtils.isEmpty(getFleetParams().getMoto())) {
            promoText.setText(getFleetParams().getMoto());
            promoText.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the promo text's space, so the promo container's
            // layout does not shift when no custom text is set.
            promoText.setVisibility(View.INVISIBLE);
        }

        loginFormContainer = findViewById(R.id.container_login_form);
        loginIdInput = (EditText) findViewById(R.id.input_login_id);
        loginIdInput.clearFocus();
        loginPasswordInput = (EditText) findViewById(R.id.input_login_password);
        loginPasswordInput.setOnEditorActionListener(new LoginEditorActionListener(this));
        forgotPasswordButton = (TextView) findViewById(R.id.button_forgot_password);
        forgotPasswordButton.setOnClickListener(this);
        signInButton = (Button) findViewById(R.id.button_login_sign_in);
        signInButton.setOnClickListener(this);

        registerButtonContainer = findViewById(R.id.container_login_register_button);
        registerButton = (Button) findViewById(R.id.button_login_register);
        registerButton.setOnClickListener(this);
        registerFormContainer = findViewById(R.id.container_login_register_form);
        registerScrollView = (ScrollView) findViewById(R.id.container_login_register_scrollview);
        firstNameInput = (EditText) findViewById(R.id.input_login_register_first_name);
        lastNameInput = (EditText) findViewById(R.id.input_login_register_last_name);
        countryButton = (ImageButton) findViewById(R.id.button_login_register_country);
        countryButton.setOnClickListener(this);
        phoneInput = (EditText) findViewById(R.id.input_login_register_phone_number);
        phoneInput.setOnFocusChangeListener(
                new PhoneFocusChangeListener(this));

        // Must run after countryButton is bound, because onRegionChanged sets the flag drawable on
        // it; validatedPhoneNumber is still null here, so only regionCode and the flag change.
        countryCodes = StringUtils.getCountryCodes(this);
        onRegionChanged(AppUtils.getDefaultRegionCode(this));

        emailInput = (EditText) findViewById(R.id.input_login_register_email);
        registerPasswordInput = (EditText) findViewById(R.id.input_login_register_password);
        confirmPasswordInput = (EditText) findViewById(R.id.input_login_register_confirm_password);
        confirmPasswordInput.setOnEditorActionListener(new ConfirmPasswordEditorListener(this));

        final FleetParams params = getFleetParams();
        // A missing parameter object counts as "terms required", the same rule
        // validateRegistration applies when deciding whether the checkbox must be ticked.
        boolean termsRequired = params == null || params.isTosRequired(); // undefined or true = required, false = not required
        acceptTermsCheckBox = (CheckBox) findViewById(R.id.checkbox_login_register_accept_terms);
        termsLink = (TextView) findViewById(R.id.link_terms_and_conditions);
        termsLink.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        termsLink.setOnClickListener(new TermsClickListener(this));
        // When terms are not required, both the checkbox and the link are GONE, and
        // validateRegistration treats the unticked hidden checkbox as accepted.
        if (termsRequired) {
            acceptTermsCheckBox.setVisibility(View.VISIBLE);
            termsLink.setVisibility(View.VISIBLE);
        } else {
            acceptTermsCheckBox.setVisibility(View.GONE);
            termsLink.setVisibility(View.GONE);
        }
        createAccountButton = (Button) findViewById(R.id.button_login_create_account);
        createAccountButton.setOnClickListener(this);
        cancelRegisterButton = (Button) findViewById(R.id.button_login_register_cancel);
        cancelRegisterButton.setOnClickListener(this);

        versionLabel = (TextView) findViewById(R.id.label_app_version);
        versionLabel.setText(AppUtils.getAppVersion(this));

        // Fleet state changes from here on are reported to this activity through
        // LoginStateCallback.
        FleetManager.getInstance(this).registerListener(new LoginStateCallback(this));

        // current status is OK? -> redirect to the MainActivity
        if (AppController.getInstance().isInitialized()
                && DeviceManager.getInstance(this).getStatus() == DeviceManager.GOOGLE_SERVICES_STATUS.OK
                && UserAccountManager.getInstance(this).getState() == UserAccountManager.STATE.LOGGED_IN) {
            Log2.debug("AppController initialized, prerequisites for app launch are fulfilled, and user already logged in --> redirection to MainActivity");

            // The early jump is taken only when parameters exist and name no Android app id, so
            // isAppObsolete cannot be true here; onResume repeats the check without this condition
            // and leaves the obsolete test to openMainActivity.
            if (params != null && !params.hasAndroidAppId()) {
                openMainActivity();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log2.debug("mState = " + state);
    }

    /**
     * Restores the views for the current state, then either jumps to the main screen when the app
     * is ready and logged in, or logs startup timing and starts a version-update check.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log2.debug("mState = " + state);

        // Still on the splash screen: the forms stay hidden, the promo slides in from the top, and
        // initialization is scheduled, whose INIT_DONE event later moves the state on.
        if (state == LoginState.SPLASH_SCREEN) {
            // activity was just created, draw using specific animations
            final Animation animPromoIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
            animPromoIn.setAnimationListener(
                    new SplashAnimationListener(this));
            registerButtonContainer.setVisibility(View.INVISIBLE);
            loginFormContainer.setVisibility(View.INVISIBLE);
            // GONE rather than INVISIBLE, so the hidden register form takes no layout space behind
            // the splash and login views.
            registerFormContainer.setVisibility(View.GONE);
            promoContainer.setVisibility(View.VISIBLE);
            promoContainer.startAnimation(animPromoIn);
            scheduleInitialization();

        } else if (state == LoginState.LOGIN_FORM) {
            // Returning to the login form shows the register button again if it was left hidden.
            if (registerButtonContainer.getVisibility() != View.VISIBLE) {
                registerButtonContainer.setVisibility(View.VISIBLE);
            }

        } else if (state == LoginState.REGISTER_FORM) {
        }

        // current status is OK? -> redirect to the MainActivity
        if (AppController.getInstance().isInitialized()
                && DeviceManager.getInstance(this).getStatus() == DeviceManager.GOOGLE_SERVICES_STATUS.OK
                && UserAccountManager.getInstance(this).getState() == UserAccountManager.STATE.LOGGED_IN) {
            Log2.debug("AppController initialized and user already logged in --> redirection to MainActivity");

            // openMainActivity still checks isAppObsolete, so a ready and logged-in user of an
            // obsolete app gets the obsolete dialog instead.
            openMainActivity();
        } else {
            // Reached when the app is not ready or the user is not logged in; the timing figures
            // are only logged.
            final long screenDrawn = System.currentTimeMillis();

            Log2.debug("It took\n"
                    + (screenDrawn - getCreatedTime())
                    + " ms from Activity creation\nand its "
                    + StringUtils.formatDuration(screenDrawn - AppController.getInstance().getAppCreationTime())
                    + " since app creation.");

            AppController.getInstance().checkForVersionUpdate(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log2.debug("mState = " + state);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log2.debug("mState = " + state);
    }

    /**
     * UI click handler
     *
     * @param v clicked view
     */
    @Override
    public void onClick(View v) {
        // Each clickable view maps to one LoginAction with no parameter, so every click passes
        // through the same state and busy checks in handleAction.
        switch (v.getId()) {
            case R.id.button_login_sign_in:
                handleAction(LoginAction.LOGIN, null);
                break;
            case R.id.button_forgot_password:
                handleAction(LoginAction.REQUEST_PASSWORD_CHANGE, null);
                break;
            case R.id.button_login_register:
                handleAction(LoginAction.SHOW_REGISTER_FORM, null);
                break;
            case R.id.button_login_create_account:
                handleAction(LoginAction.CREATE_ACCOUNT, null);
                break;
            case R.id.button_login_register_country:
                handleAction(LoginAction.SHOW_COUNTRY_LIST, null);
                break;
            case R.id.button_login_register_cancel:
                handleAction(LoginAction.SHOW_LOGIN_FORM, null);
                break;
            default:
                Log2.error("error in implementation, handler missing");
                break;
        }
    }

    /**
     * Applies a user or event action to the current state. SPLASH_SCREEN accepts only
     * SHOW_LOGIN_FORM. LOGIN_FORM accepts SHOW_REGISTER_FORM, LOGIN and REQUEST_PASSWORD_CHANGE.
     * REGISTER_FORM accepts SHOW_LOGIN_FORM, CREATE_ACCOUNT, SHOW_COUNTRY_LIST and
     * SET_COUNTRY_SELECTED. Any other pair is logged as an error. The parameter is read only by
     * SET_COUNTRY_SELECTED, as the selected region code.
     */
    public void handleAction(LoginAction action, String parameter) {
        Log2.debug("action = " + action + ", mState = " + state);

        // if any action in progress, do nothing
        if (requestInProgress) {
            Log2.debug("previous action still in progress, skipping the request for " + action + ", mState = " + state);
            // ignored

        } else {
            // else scheduling request in progress
            requestInProgress = true;

            // The busy flag set just above stays true until updateViewState runs, so a quick
            // second tap is dropped instead of starting a second animation or request.
            switch (state) {
                case SPLASH_SCREEN:
                    if (action == LoginAction.SHOW_LOGIN_FORM) {
                        // An obsolete app never reaches the login form; the state stays
                        // SPLASH_SCREEN and only the obsolete dialog is offered.
                        if (isAppObsolete()) {
                            Log2.debug("app is obsolete");
                            showObsoleteDialog();
                        } else {
                            state = LoginState.LOGIN_FORM;
                            // Open dialogs are dismissed and the saved credentials are written
                            // into the fields before the form becomes visible, so it slides in
                            // already filled.
                            dismissOpenDialogs();
                            fillSavedCredentials();
                            // login form animation
                            final Animation animSlideLoginFormIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
                            // register button animation
                            final Animation animSlideRegisterButtonIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
                            animSlideRegisterButtonIn.setAnimationListener(
                                    new LoginFormShowListener(this));
                            animSlideLoginFormIn.setAnimationListener(
                                    new LoginFormSlideInListener(this, animSlideRegisterButtonIn));
                            loginFormContainer.setVisibility(View.VISIBLE);
                            // The login form animation's listener starts the register button
                            // animation when it finishes, so the two slide-ins run one after the
                            // other rather than together.
                            loginFormContainer.startAnimation(animSlideLoginFormIn);
                        }
                    } else {
                        Log2.error("illegal action request, action = " + action + ", current state = " + state);
                    }

                    break;

                case LOGIN_FORM:
                    if (action == LoginAction.SHOW_REGISTER_FORM) {
                        // register button clicked
                        state = LoginState.REGISTER_FORM;
                        final Animation animSlideLoginFormUp = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
                        animSlideLoginFormUp.setAnimationListener(
                                new RegisterShowListener(this));
                        final Animation animSlideRegisterFormIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
                        // The register form is GONE after the splash, so it must be made VISIBLE
                        // before its slide-in; it slides up from the bottom while the splash and
                        // login container slides out at the top.
                        registerFormContainer.setVisibility(View.VISIBLE);
                        registerFormContainer.startAnimation(animSlideRegisterFormIn);
                        splashAndLoginContainer.startAnimation(animSlideLoginFormUp);

                    } else if (action == LoginAction.LOGIN) {
                        // form is submitted, do validation
                        String loginId = loginIdInput.getText().toString();
                        String password = loginPasswordInput.getText().toString();
                        // validateLogin returns the first failing rule, or null when the login may
                        // proceed.
                        LoginValidationError fieldInError = validateLogin(loginId, password);

                        if (fieldInError != null) {
                            // show error message and focus corresponding view
                            showValidationError(fieldInError);

                        } else {
                            final UserAccountManager userAccountMgr = UserAccountManager.getInstance(this);
                            // A user who is already logged in skips the network attempt and goes
                            // straight to the main screen.
                            boolean loggedIn = userAccountMgr.getState() == UserAccountManager.STATE.LOGGED_IN;

                            if (loggedIn) {
                                // already logged in, redirect to the MainActivity
                                openMainActivity();

                            } else {
                                // local validation OK and not logged in --> initiate login
                                hideKeyboard();
                                // The login id, password and account manager are captured now and
                                // handed to LoginAttemptRunnable, which runs on the activity
                                // handler 250 ms later, so edits made to the fields in between do
                                // not change the attempt.
                                showProgress();

                                // login attempt is posted with a short delay
                                getHandler().postDelayed(new LoginAttemptRunnable(this, password, userAccountMgr, loginId),
                                        250L);
                            }
                        }
                    } else if (action == LoginAction.REQUEST_PASSWORD_CHANGE) {
                        // "Forgot password" button pressed
                        showForgotPasswordDialog();
                        // Clears the busy flag; without this call every later action on the login
                        // form would be ignored.
                        updateViewState();
                    } else {
                        Log2.error("illegal action request, action = " + action + ", current state = " + state);
                    }

                    break;

                case REGISTER_FORM:
                    if (action == LoginAction.SHOW_LOGIN_FORM) {
                        state = LoginState.LOGIN_FORM;
                        fillSavedCredentials();
                        // The login-side containers are set visible before their slide-in starts,
                        // because the slide-out at the top does not by itself make them visible
                        // again.
                        splashAndLoginContainer.setVisibility(View.VISIBLE);
                        loginFormContainer.setVisibility(View.VISIBLE);
                        registerButtonContainer.setVisibility(View.VISIBLE);
                        final Animation animSlideUp = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
                        final Animation animSlideDown = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
                        // hide register container after slide-down
                        animSlideDown.setAnimationListener(
                                new RegisterHideAnimationListener(this));
                        splashAndLoginContainer.startAnimation(animSlideUp);
                        registerFormContainer.startAnimation(animSlideDown);

                    } else if (action == LoginAction.CREATE_ACCOUNT) {
                        // Besides checking the fields, validateRegistration refreshes
                        // validatedPhoneNumber and possibly regionCode from the phone field.
                        LoginValidationError fieldInError = validateRegistration();
                        if (fieldInError != null) {
                            showValidationError(fieldInError);
                        } else {
                            hideKeyboard();
                            showProgress();

                            // validation OK --> request registration
                            String firstName = firstNameInput.getText().toString().trim();
                            String lastName = lastNameInput.getText().toString().trim();
                            String email = emailInput.getText().toString().trim();
                            String password = registerPasswordInput.getText().toString();
                            // The E164 number produced during validation is sent, not the raw
                            // field text; names and email are trimmed, but the password is sent
                            // exactly as typed.
                            UserAccountManager.getInstance(this).register(firstName, lastName, email, validatedPhoneNumber, password);
                        }
                    } else if (action == LoginAction.SHOW_COUNTRY_LIST) {
                        showCountryDialog();
                        // Clears the busy flag so that the country selection, which comes back
                        // through handleAction, is not dropped.
                        updateViewState();
                    } else if (action == LoginAction.SET_COUNTRY_SELECTED) {
                        onRegionChanged(parameter);

                        // The reference is dropped after dismissing so that showCountryDialog
                        // builds a fresh fragment the next time.
                        if (countryDialog != null) {
                            countryDialog.dismiss();
                            countryDialog = null;
                        }

                        updateViewState();
                    } else {
                        Log2.error("illegal action request, action = " + action + ", current state = " + state);
                    }
                    break;
            }
        }
    }

    /**
     * Updates GUI based on current state
     */
    public void updateViewState() {
        Log2.debug("mState = " + state);

        // Exactly one group of inputs is enabled for each state, except while a login is pending,
        // when all are disabled and progress shows. After the switch the busy flag is cleared in
        // every state, so callers use this method to mark an action as finished.
        switch (state) {
            case SPLASH_SCREEN:
                setLoginFormEnabled(false);
                setRegisterButtonEnabled(false);
                setRegisterFormEnabled(false);
                break;

            case LOGIN_FORM:
                if (UserAccountManager.getInstance(this).getState() == UserAccountManager.STATE.LOGGING_IN) {
                    showProgress();
                    setLoginFormEnabled(false);
                    setRegisterButtonEnabled(false);
                    setRegisterFormEnabled(false);
                } else {
                    hideProgress();
                    setLoginFormEnabled(true);
                    setRegisterButtonEnabled(true);
                    setRegisterFormEnabled(false);
                }
                break;

            case REGISTER_FORM:
                hideProgress();
                setLoginFormEnabled(false);
                setRegisterButtonEnabled(false);
                setRegisterFormEnabled(true);
                break;

            default:
                // no op
        }
        // view are updated
        requestInProgress = false;
    }

    /**
     * Called when country code gets selected
     *
     * @param iso2Code selected region code
     */
    @Override
    public void onCountrySelected(String iso2Code) {
        // Going through handleAction means the selection is applied only in REGISTER_FORM and only
        // when no other action is pending.
        handleAction(LoginAction.SET_COUNTRY_SELECTED, iso2Code);
    }

    /**
     * Handles application events doing initialization
     */
    @Override
    public void onEventMainThread(AppEvent event) {
        super.onEventMainThread(event);

        Log2.debug("Received an AppEvent: " + event.type);

        // Event handling depends on the screen state; the LOGIN check after this switch runs for
        // every state that does not return early.
        switch (state) {
            case SPLASH_SCREEN:
                // On INIT_DONE the order matters: updateViewState must clear the busy flag, which
                // has been true since creation, before handleAction is asked to show the login
                // form, or that request would be dropped.
                if (event.type == AppEvent.TYPE.INIT_DONE) {
                    if (DeviceManager.getInstance(this).getStatus() != DeviceManager.GOOGLE_SERVICES_STATUS.OK) {
                        // error occurred
                        showServicesError();
                    } else if (UserAccountManager.getInstance(this).getState() == UserAccountManager.STATE.LOGGED_IN) {
                        // already logged in -> do nothing but redirect
                        Log2.debug("AppController initialized and user already logged in --> redirection to MainActivity");
                        openMainActivity();
                        return;
                    } else {
                        // initialisation done w/o errors and not already logged in
                        // --> refresh views
                        updateViewState();
                        // --> both user action or initialisation completion can trigger form fade in
                        handleAction(LoginAction.SHOW_LOGIN_FORM, null);
                    }
                }
                break;

            case LOGIN_FORM:
                // A forced password change closes any other dialog first, so the change-password
                // dialog is the only one on screen.
                if (event.type == AppEvent.TYPE.USER_MUST_CHANGE_PASSWORD) {
                    dismissOpenDialogs();
                    showChangePasswordDialog();
                }
                // Any event while on the login form refreshes the view state, which also hides the
                // progress once the account manager is no longer logging in.
                updateViewState();
                break;

            case REGISTER_FORM:
                updateViewState();
                break;
        }

        // handle login event in all states
        if (event.type == AppEvent.TYPE.LOGIN) {
            // A successful login event opens the main screen from any state, still subject to the
            // obsolete check in openMainActivity.
            openMainActivity();
        }
    }

    /**
     * handles GCM events, initializes the app automatically (in background)
     *
     * @param event system event
     */
    public void onEventMainThread(SystemEvent event) {
        Log2.debug("Received a SystemEvent: " + event.type);

        // Mirrors the INIT_DONE branch so that the splash can move on when GCM registration
        // finishes after initialization; if the app is not yet initialized, the later INIT_DONE
        // event handles it instead.
        if (event.type == SystemEvent.TYPE.GCM_DEVICE_REGISTRATION_DONE) {
            if (state == LoginState.SPLASH_SCREEN) {
                if (AppController.getInstance().isInitialized()) {
                    if (DeviceManager.getInstance(this).getStatus() != DeviceManager.GOOGLE_SERVICES_STATUS.OK) {
                        // error occurred
                        showServicesError();

                    } else if (UserAccountManager.getInstance(this).getState() == UserAccountManager.STATE.LOGGED_IN) {
                        // already logged in -> do nothing but redirect
                        Log2.debug("AppController initialized and user already logged in --> redirection to MainActivity");
                        openMainActivity();

                    } else {
                        // initialisation done w/o errors and not already logged in
                        // --> refresh views
                        updateViewState();
                        // --> both user action or initialisation completion can trigger form fade in
                        handleAction(LoginAction.SHOW_LOGIN_FORM, null);
                    }
                }
            }
        }
    }

    /**
     * Displays saved user data into login input fields
     */
    private void fillSavedCredentials() {
        final UserAccount userAccount = UserAccountManager.getInstance(this).getAccount();
        if (userAccount != null) {
            if (userAccount.hasLoginId()) {
                loginIdInput.setText(userAccount.getLoginId());
            }

            // A stored password is filled verbatim. If there is none but the account can still
            // refresh its auth token, the eight-dot placeholder is shown, and validateLogin
            // recognises that exact text as "use the saved account".
            if (userAccount.hasPassword()) {
                // if password exists, fill out
                loginPasswordInput.setText(userAccount.getPassword());

            } else if (userAccount.isValidFor(UserAccount.VALIDATION_TARGET.REFRESH_AUTH_TOKEN)) {
                // else show a masked placeholder instead of the actual password
                loginPasswordInput.setText("........");
            }
        }
    }

    /**
     * The obsolete check takes precedence over leaving the screen. Otherwise the main activity
     * starts, this one finishes, and the slide transition replaces the default animation.
     */
    private void openMainActivity() {
        if (isAppObsolete()) {
            Log2.debug("app is obsolete");
            showObsoleteDialog();

        } else {
            Intent mainActivityIntent = new Intent(this,
                    MainActivity.class);
            startActivity(mainActivityIntent);
            finish(); // prevents returning back to the login screen from MainActivity
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * These setters change only the enabled flags; visibility is handled by the animations in
     * handleAction.
     */
    public void setLoginFormEnabled(boolean value) {
        loginIdInput.setEnabled(value);
        loginPasswordInput.setEnabled(value);
        signInButton.setEnabled(value);
    }

    public void setRegisterButtonEnabled(boolean value) {
        registerButton.setEnabled(value);
    }

    public void setRegisterFormEnabled(boolean value) {
        firstNameInput.setEnabled(value);
        lastNameInput.setEnabled(value);
        phoneInput.setEnabled(value);
        emailInput.setEnabled(value);
        registerPasswordInput.setEnabled(value);
        confirmPasswordInput.setEnabled(value);
        acceptTermsCheckBox.setEnabled(value);
    }

    private LoginValidationError validateLogin(String loginId, String password) {
        if (TextUtils.isEmpty(loginId)) {
            // input login id is empty
            return LoginValidationError.LOGIN_EMAIL_MISSING;
        } else {
            boolean logged = UserAccountManager.getInstance(this).getState() == UserAccountManager.STATE.LOGGED_IN;
            // user is not logged in:
            if (logged == false) {
                if (TextUtils.isEmpty(password)) {
                    return LoginValidationError.LOGIN_PASSWORD_MISSING;

                } else if ("........".equals(password)) {
                    // password field contains the masked password set from saved credentials
                    final UserAccountManager userAccountMgr = UserAccountManager.getInstance(this);

                    // accept it only for the saved account that is valid for login
                    final UserAccount userAccount = userAccountMgr.getAccount();
                    // The placeholder passes only when the saved account exists, its login id
                    // equals the typed one exactly, and it is valid for LOGIN.
                    if (userAccount == null
                            || !loginId.equals(userAccount.getLoginId())
                            || !userAccount.isValidFor(UserAccount.VALIDATION_TARGET.LOGIN)) {
                        return LoginValidationError.LOGIN_PASSWORD_MISSING;
                    }
                }
            }
        }
        // no error
        return null;
    }

    /**
     * Returns the first failing rule in field order, which also decides which view
     * showValidationError focuses, or null when everything passes.
     */
    private LoginValidationError validateRegistration() {
        // Re-parses the phone field without any popup, so a number typed without leaving the field
        // is still checked against the current region.
        updatePhoneNumber(false);

        String firstName = firstNameInput.getText().toString().trim();
        String lastName = lastNameInput.getText().toString().trim();
        String email = emailInput.getText().toString().trim();
        String password = registerPasswordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();
        boolean termsAccepted = acceptTermsCheckBox.isChecked();
        FleetParams params = getFleetParams();
        // null value yet means TRUE
        if (params != null && params.isTosRequired() == false) {
            // Only an explicit "terms not required" from the parameters overrides the checkbox;
            // null parameters leave the checkbox deciding.
            termsAccepted = true;
        }

        if (TextUtils.isEmpty(firstName)) {
            return LoginValidationError.REGISTER_FIRST_NAME_MISSING;
        }
        if (TextUtils.isEmpty(lastName)) {
            return LoginValidationError.REGISTER_LAST_NAME_MISSING;
        }
        if (TextUtils.isEmpty(phoneInput.getText().toString())) {
            return LoginValidationError.REGISTER_PHONE_NUMBER_MISSING;
        }
        // validatedPhoneNumber is null when the last parse failed, so a non-empty but unparseable
        // field is reported as invalid rather than missing.
        if (StringUtils.toE164(validatedPhoneNumber, regionCode, this) == null) {
            return LoginValidationError.REGISTER_PHONE_NUMBER_INVALID;
        }
        if (TextUtils.isEmpty(email)) {
            return LoginValidationError.REGISTER_EMAIL_MISSING;
        }
        if (!StringUtils.isValidEmail(email)) {
            return LoginValidationError.REGISTER_EMAIL_INVALID;
        }
        if (TextUtils.isEmpty(password)) {
            return LoginValidationError.REGISTER_PASSWORD_MISSING;
        }
        // Rejects the eight-dot placeholder, so that text can never become a real password;
        // validateLogin treats it as a saved-credential marker.
        if (password.equals("........")) {
            return LoginValidationError.REGISTER_PASSWORD_INVALID;
        }
        // The minimum comes from the fleet parameters; with a minimum of 6, "abc12" (5 characters)
        // returns REGISTER_PASSWORD_TOO_SHORT before the confirmation is even looked at.
        if (password.length() < getFleetParams().getMinPasswordLength()) {
            return LoginValidationError.REGISTER_PASSWORD_TOO_SHORT;
        }
        if (TextUtils.isEmpty(confirmPassword)) {
            return LoginValidationError.REGISTER_PASSWORD_CONFIRMATION_MISSING;
        }
        if (!confirmPassword.equals(password)) {
            return LoginValidationError.REGISTER_PASSWORDS_DOESNT_MATCH;
        }
        if (!termsAccepted) {
            return LoginValidationError.REGISTER_TERMS_NOT_ACCEPTED;
        }
        // no error
        return null;
    }

    /**
     * Focuses the view tied to the error, queues an error notification with the localized message,
     * and logs an analytics event carrying that message; a null error does nothing.
     */
    public void showValidationError(LoginValidationError fieldInError) {
        if (fieldInError != null) {
            // set focus to the field in error
            findViewById(fieldInError.getAssociatedViewResId()).requestFocus();

            // show error message in dialog
            String message = getLocalizedString(fieldInError.getErrorMessageResId());
            AppController.getInstance().enqueueNotification(
                    new NotificationMessage(getLocalizedString(R.string.dialog_error_title),
                            message, true,
                            3500, -1));

            // log
            Answers.getInstance().logEvent("login_or_register_form_validation_error",
                    (new EventAttributes()).put("error_msg", message));
        }
    }

    /**
     * Device is not correctly set for GCM. Shows the appropriate message, may
     * be recoverable by proper solution
     */
    public void showServicesError() {
        // Re-checks the device status with checkStatus instead of reading the cached value, then
        // handles three statuses: no Google account, no Play services, and GCM registration not
        // yet done. Other statuses show nothing.
        DeviceManager.GOOGLE_SERVICES_STATUS status;
        dismissOpenDialogs();
        status = DeviceManager.getInstance(this).checkStatus();

        if (status == DeviceManager.GOOGLE_SERVICES_STATUS.NO_GOOGLE_ACCOUNT_ON_DEVICE) {
            // Both the dialog and a queued notification carry the same missing-account message,
            // and both appear only on the first call.
            if (!accountErrorShown) {
                accountErrorShown = true;
                AccountErrorPositiveListener addOnClickListener = new AccountErrorPositiveListener(this);
                AccountErrorNegativeListener retryOnClickListener = new AccountErrorNegativeListener(this);
                AppUtils.showDialog(this,
                        getLocalizedString(R.string.title_attention),
                        getLocalizedString(R.string.system_error_no_google_account),
                        R.drawable.ic_warning,
                        getLocalizedString(R.string.button_ok),
                        addOnClickListener,
                        null,
                        null,
                        getLocalizedString(R.string.button_cancel),
                        retryOnClickListener);
                AppController.getInstance().enqueueNotification(
                        new NotificationMessage(
                                getLocalizedString(R.string.title_attention),
                                getLocalizedString(R.string.system_error_no_google_account),
                                true, -1, -1));
            }
        } else if (status == DeviceManager.GOOGLE_SERVICES_STATUS.NO_PLAY_SERVICES_INSTALLED) {
            // examine google play services error code to display the proper message
            final int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            Log2.warn("GooglePlay errorCode: " + errorCode + " = " + GooglePlayServicesUtil.getErrorString(errorCode));

            // A user-recoverable error shows the Play services error dialog with request code
            // 9863; onActivityResult here only logs whatever result comes back.
            if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
                GooglePlayServicesUtil.getErrorDialog(errorCode, this,
                        9863)
                        .show();
            } else {
                AppController.getInstance().enqueueNotification(
                        new NotificationMessage(
                                getLocalizedString(R.string.title_attention),
                                getLocalizedString(R.string.system_error_device_not_supported),
                                true, -1, -1));
            }
        } else if (status == DeviceManager.GOOGLE_SERVICES_STATUS.GCM_REGISTRATION_NOT_DONE) {
            // Measured from app creation, not from activity creation. For example, created 45,000
            // ms ago schedules another initialization, while created 75,000 ms ago queues the
            // registration-failed notification.
            final long appCreated = AppController.getInstance().getAppCreationTime();
            final long millisFromStart = System.currentTimeMillis() - appCreated;
            // when app just started (less than 60s), schedule the retry
            if (millisFromStart > 60000L) {
                // Past the 60-second window no retry is scheduled; the user sees only the
                // notification.
                AppController.getInstance()
                        .enqueueNotification(
                                new NotificationMessage(getLocalizedString(R.string.title_attention),
                                        getLocalizedString(R.string.system_error_gcm_registration_failed),
                                        true, -1, -1));
            } else {
                scheduleInitialization();
            }
        }
    }

    /**
     * Results, including any from the Play services error dialog, are only logged here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log2.debug("");
    }

    /**
     * Empty codes are logged and ignored, and an unchanged code does nothing. A real change
     * updates regionCode and the flag icon, and re-parses the phone field only if a number was
     * validated before.
     */
    private void onRegionChanged(String newRegionCode) {

        if (!TextUtils.isEmpty(newRegionCode)) {

            if (!newRegionCode.equals(regionCode)) {
                // region changed
                Log2.debug("regionCode changed from " + regionCode + " to " + newRegionCode);
                regionCode = newRegionCode;

                countryButton.setImageDrawable(
                        DebugLog.getCountryFlag(this, newRegionCode));

                // Re-parsing under the new region: an empty field clears the stored number, a
                // valid one replaces both the stored number and the field text with the formatted
                // form, and an invalid one leaves the earlier number untouched.
                if (!TextUtils.isEmpty(validatedPhoneNumber)) {
                    // re-validate the number against the selected country
                    String fieldValue = phoneInput.getText().toString();
                    if (TextUtils.isEmpty(fieldValue)) {
                        Log2.debug("ignoring empty phone number field, clearing possible formerly validated number");
                        validatedPhoneNumber = null;

                    } else {
                        String number = StringUtils.toE164(fieldValue, regionCode, this);

                        if (number != null) {
                            validatedPhoneNumber = number;
                            String formatted = StringUtils.formatPhoneNumber(validatedPhoneNumber, this);
                            phoneInput.setText(formatted);

                        } else {
                            // The earlier validatedPhoneNumber is kept here; validateRegistration
                            // calls updatePhoneNumber, which parses the field again and overwrites
                            // it.
                            Log2.debug("ignoring an invalid number for selected country, will be validated after completion");
                        }
                    }
                }
            } else {
                Log2.debug("regionCode is same: " + newRegionCode);
            }
        } else {
            Log2.error("invalid regionCode: " + newRegionCode);
        }
    }

    /**
     * Skips when dialogs can no longer be shown or when the country fragment is already added, so
     * repeated taps never stack two lists.
     */
    private void showCountryDialog() {
        if (AppUtils.canShowDialog(this) == false) {
            Log2.debug("cannot show (anymore)");

        } else if (countryDialog != null && countryDialog.isAdded()) {
            Log2.info("fragment already visible");

        } else {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("country_sel_dialog");
            // Any older fragment under the same tag is removed in the same transaction, and adding
            // it to the back stack lets Back dismiss the dialog.
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            countryDialog = new CountryListFragment();
            countryDialog.show(ft, "country_sel_dialog");
        }
    }

    /**
     * updates validatedPhoneNumber when defocusing from phone number input field
     *
     * @param showValidationErrorDialog if true, show a warning dialog about invalid phone
     */
    final void updatePhoneNumber(boolean showValidationErrorDialog) {
        // An empty field clears the stored number. A non-empty field is parsed with the current
        // region, and the result overwrites any earlier valid number, null included. A valid
        // number then drives onRegionChanged with the number's own region, which may switch the
        // flag and reformat the field.
        String fieldValue = phoneInput.getText().toString();

        if (TextUtils.isEmpty(fieldValue)) {
            Log2.debug("ignoring empty phone number field");
            if (!TextUtils.isEmpty(validatedPhoneNumber)) {
                validatedPhoneNumber = null;
            }

        } else {
            validatedPhoneNumber = StringUtils.toE164(fieldValue, regionCode, this);

            // A failed parse queues the phone error notification only when the caller asks for it;
            // validateRegistration passes false and reports the failure through its own error
            // instead.
            if (validatedPhoneNumber == null) {
                Log2.debug("invalid number");
                if (showValidationErrorDialog) {
                    AppController.getInstance().enqueueNotification(
                            new NotificationMessage(getLocalizedString(R.string.dialog_error_title),
                                    getLocalizedString(R.string.register_form_dialog_error_phone),
                                    true, 3500, -1));
                }

            } else {
                // update region code from input phone number
                onRegionChanged(StringUtils.getRegionCode(validatedPhoneNumber));
            }
        }
    }

    /**
     * Obsolete means the parameters name an Android app id and this app's own id is non-empty and
     * differs from it; an empty own id or no parameters never counts as obsolete.
     */
    private boolean isAppObsolete() {
        final FleetParams params = getFleetParams();
        // detect obsolete app state
        if (params != null && params.hasAndroidAppId()) {
            final String currentAppId = AppUtils.getAppId(this);

            if (!TextUtils.isEmpty(currentAppId) && !currentAppId.equals(params.getAndroidAppId())) {
                return true;
            }
        }
        return false;
    }

    private void showObsoleteDialog() {
        // display dialog once
        if (obsoleteDialogShown.compareAndSet(false, true)) {
            // The replacement app id from the parameters goes to the download listener, which
            // receives it along with this activity.
            final String replacementAppId = getFleetParams().getAndroidAppId();
            AppUtils.checkAppInstalled(replacementAppId, this);

            final ObsoleteDownloadListener downloadListener = new ObsoleteDownloadListener(this, replacementAppId);
            final ObsoleteCancelListener cancelListener = new ObsoleteCancelListener(this);

            final String dialogText = getLocalizedString(R.string.android_obsolete_dialog_msg_replacing_app_not_installed);
            final String confirmButton = getLocalizedString(R.string.obsolete_dialog_ok_button_download);
            final String cancelButton = getLocalizedString(R.string.button_cancel);

            AppUtils.showDialog(this, getLocalizedString(R.string.obsolete_dialog_title),
                    dialogText, R.drawable.ic_warning,
                    confirmButton, downloadListener,
                    null, null,
                    cancelButton, cancelListener);
        }
    }

    /**
     * Builds an ad-hoc email input for the dialog and pre-fills it with the login id only when
     * that id passes the email check.
     */
    private void showForgotPasswordDialog() {
        if (forgotPasswordVisible) {
            Log2.info("forgot password already visible");

        } else {
            forgotPasswordVisible = true;

            final EditText emailInput = new EditText(this);
            emailInput.setHint(getLocalizedString(R.string.profile_email));
            final String email = loginIdInput.getText().toString();
            if (StringUtils.isValidEmail(email)) {
                // if available, pre-fill e-mail
                emailInput.setText(email);
            }

            final ForgotPasswordSendListener sendListener =
                    new ForgotPasswordSendListener(this, emailInput);
            final ForgotPasswordCancelListener cancelListener =
                    new ForgotPasswordCancelListener(this, emailInput);

            UiUtils.showInputDialog(this, getLocalizedString(R.string.password_change_question),
                    getLocalizedString(R.string.password_change_alert_text),
                    emailInput, true, R.drawable.ic_envelope,
                    getLocalizedString(R.string.password_change_send_email),
                    sendListener, getLocalizedString(R.string.button_cancel),
                    cancelListener);
        }
    }

    /**
     * Shows the change password dialog
     */
    private void showChangePasswordDialog() {
        // Follows the same guard and replace-by-tag steps as showCountryDialog, but under its own
        // tag and fragment reference.
        if (AppUtils.canShowDialog(this) == false) {
            Log2.debug("cannot show (anymore)");

        } else if (changePasswordDialog != null && changePasswordDialog.isAdded()) {
            Log2.info("fragment already visible");

        } else {

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("change_password_dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            // The current login id and password field values are handed to the dialog; the result
            // is null-checked before showing.
            changePasswordDialog = ChangePasswordDialog.newInstance(
                    loginIdInput.getText().toString(), loginPasswordInput.getText().toString(), true);

            if (changePasswordDialog != null) {
                changePasswordDialog.show(ft, "change_password_dialog");
            }
        }
    }
}
