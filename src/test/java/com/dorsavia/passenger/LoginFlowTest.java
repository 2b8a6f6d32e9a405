/*
 * Tests the start, login and registration screens by starting LoginActivity against the local
 * BackendServer. Each test prepares the device and starts the activity through start, which keeps
 * the controller so that tearDown can destroy the activity and log the user out. The tests wait
 * with AppRun.idleUntil on the activity's state and request fields, on the notification banner
 * fragment, on alert dialogs and on the next started activity. Tests that change server settings
 * fetch them again and set them back in a finally block, because the server and the managers
 * outlive each test.
 */
package com.dorsavia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.manager.DeviceManager;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.NotificationMessage;
import com.dorsavia.passenger.model.FleetParams;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.BackendServer;

/**
 * The start, login and registration screens as the host starts them (LoginActivity, the launcher),
 * against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    /**
     * Upper bound in milliseconds for each wait; a wait ends as soon as its condition holds.
     */
    private static final long WAIT = 20000;

    /**
     * Set by start; stays null if a test fails before starting the activity, and tearDown then
     * skips the destroy.
     */
    private ActivityController<LoginActivity> controller;

    private LoginActivity start() {
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        return controller.get();
    }

    /**
     * The form is usable only when the state is LOGIN_FORM and sign-in is enabled, so the helper
     * waits for both before any test types into it.
     */
    private LoginActivity startAtLoginForm() {
        LoginActivity activity = start();
        assertTrue("login form shown", AppRun.idleUntil(
                () -> activity.state == LoginState.LOGIN_FORM && activity.signInButton.isEnabled(), WAIT));
        return activity;
    }

    @After
    public void tearDown() {
        // the activity leaves the bus; a login of this test does not carry over to the next
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Runs even when no login happened, so no account state carries into the next test.
        UserAccountManager.getInstance(RuntimeEnvironment.getApplication()).logout(true);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Fails with a cast or null error if the id is not an EditText in that view tree.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** @return the texts of the notification banner while it shows, else null */
    private static List<String> banner(LoginActivity activity) {
        // The cast assumes that whatever fragment holds the tag is a DialogFragment.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("notification_dialog");
        // Returns null while the banner fragment is missing, has no dialog yet, or has hidden its
        // dialog.
        if (fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing()) {
            return null;
        }
        return AppRun.visibleTexts(fragment.getDialog().getWindow().getDecorView());
    }

    private static boolean bannerShows(LoginActivity activity, String text) {
        List<String> texts = banner(activity);
        // Unlike the prefix match in the booking tests, this needs a whole banner text equal to
        // the given one.
        return texts != null && texts.contains(text);
    }

    /** @return the latest alert dialog still showing (the banner is a dialog too), else null */
    private static AlertDialog shownAlert() {
        AlertDialog shown = null;
        // Goes through every dialog shown so far and keeps the last alert still showing, so a
        // newer alert wins over an older one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                shown = (AlertDialog) dialog;
            }
        }
        return shown;
    }

    private static String startedActivity(LoginActivity activity) {
        // Peeking leaves the intent in place, so the same started activity can be read again by
        // later checks.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void splashLeadsToLoginFormAfterStartUp() throws Exception {
        AppRun.prepareDevice();
        LoginActivity activity = start();
        assertEquals(LoginState.SPLASH_SCREEN, activity.state);
        // While the splash shows, the login form container is hidden.
        assertTrue(activity.loginFormContainer.getVisibility() != View.VISIBLE);

        assertTrue(AppRun.idleUntil(
                () -> activity.state == LoginState.LOGIN_FORM && activity.signInButton.isEnabled(), WAIT));
        assertTrue(AppController.getInstance().isInitialized());
        assertEquals(View.VISIBLE, activity.loginFormContainer.getVisibility());
        assertTrue(AppRun.visibleTexts(activity).contains(app().getString(R.string.login_button_sign_in)));
    }

    @Test
    public void loginChecksFieldsThenCredentials() throws Exception {
        AppRun.prepareDevice();
        LoginActivity activity = startAtLoginForm();
        View root = activity.getWindow().getDecorView();

        // an empty e-mail is refused on the device
        type(root, R.id.input_login_password, "password1");
        activity.signInButton.performClick();
        assertTrue(AppRun.idleUntil(
                () -> bannerShows(activity, app().getString(R.string.input_error_email_required)), WAIT));
        // After the refusal the e-mail field gets the focus, ready for the missing input.
        assertTrue(activity.findViewById(R.id.input_login_id).hasFocus());

        // a wrong password is refused by the server and the form can be used again
        type(root, R.id.input_login_id, "ann@example.com");
        type(root, R.id.input_login_password, "not-the-password");
        // The form may still be busy after the local refusal, so the next click waits until no
        // request is in progress.
        assertTrue(AppRun.idleUntil(() -> !activity.requestInProgress, WAIT));
        activity.signInButton.performClick();
        assertTrue(AppRun.idleUntil(() -> bannerShows(activity, "Wrong e-mail or password"), WAIT));
        // The form counts as free again once sign-in is enabled and no fragment is left in the
        // root layout.
        assertTrue(AppRun.idleUntil(() -> activity.signInButton.isEnabled()
                && activity.getSupportFragmentManager().findFragmentById(R.id.root_layout_login_activity) == null, WAIT));
        assertNull(startedActivity(activity));

        // the right password opens the main screen
        type(root, R.id.input_login_password, "password1");
        activity.signInButton.performClick();
        assertTrue(AppRun.idleUntil(() -> startedActivity(activity) != null, WAIT));
        assertEquals(MainActivity.class.getName(), startedActivity(activity));
        // Opening the main screen also finishes the login activity, and the account manager
        // reports LOGGED_IN.
        assertTrue(activity.isFinishing());
        assertEquals(UserAccountManager.STATE.LOGGED_IN, UserAccountManager.getInstance(activity).getState());
    }

    @Test
    public void registerWithCountryFromListChecksPhoneAndFields() throws Exception {
        AppRun.prepareDevice();
        LoginActivity activity = startAtLoginForm();
        View root = activity.getWindow().getDecorView();
        activity.registerButton.performClick();
        assertTrue(AppRun.idleUntil(
                () -> activity.state == LoginState.REGISTER_FORM && !activity.requestInProgress, WAIT));

        // the country comes from the list
        activity.findViewById(R.id.button_login_register_country).performClick();
        assertTrue(AppRun.idleUntil(() -> activity.getSupportFragmentManager()
                .findFragmentByTag("country_sel_dialog") != null, WAIT));
        DialogFragment countries = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("country_sel_dialog");
        ListView list = (ListView) countries.getDialog().findViewById(R.id.list_countries);
        int hungary = -1;
        // Builds each row with no recycled view to read its country name, and stops at the first
        // row named Hungary.
        for (int i = 0; i < list.getAdapter().getCount() && hungary < 0; i++) {
            View row = list.getAdapter().getView(i, null, list);
            if ("Hungary".equals(((TextView) row.findViewById(R.id.text_country_list_item_name)).getText().toString())) {
                hungary = i;
            }
        }
        assertTrue("Hungary listed", hungary >= 0);
        list.performItemClick(list.getAdapter().getView(hungary, null, list), hungary, hungary);
        // The country dialog removes itself after the pick; the form is used only once it is gone
        // and no request runs.
        assertTrue(AppRun.idleUntil(() -> !countries.isAdded() && !activity.requestInProgress, WAIT));

        // a number that is not one of Hungary's is refused
        String email = "reg" + System.nanoTime() + "@example.com";
        type(root, R.id.input_login_register_first_name, "Cecil");
        type(root, R.id.input_login_register_last_name, "Nagy");
        // Too short to be a number of the chosen country, so the phone check refuses it.
        type(root, R.id.input_login_register_phone_number, "12345");
        type(root, R.id.input_login_register_email, email);
        // a space is part of the password as typed
        type(root, R.id.input_login_register_password, "secret12 ");
        type(root, R.id.input_login_register_confirm_password, "secret12 ");
        activity.acceptTermsCheckBox.setChecked(true);
        activity.findViewById(R.id.button_login_create_account).performClick();
        assertTrue(AppRun.idleUntil(
                () -> bannerShows(activity, app().getString(R.string.register_form_dialog_error_phone)), WAIT));
        assertNull(startedActivity(activity));

        // a Hungarian mobile number is accepted and registered in E.164 form
        type(root, R.id.input_login_register_phone_number, "20 123 4567");
        assertTrue(AppRun.idleUntil(() -> !activity.requestInProgress, WAIT));
        activity.findViewById(R.id.button_login_create_account).performClick();
        assertTrue(AppRun.idleUntil(() -> startedActivity(activity) != null, WAIT));
        assertEquals(MainActivity.class.getName(), startedActivity(activity));
        assertEquals("+36201234567", UserAccountManager.getInstance(activity).getAccount().getPhone());
        assertEquals(email, UserAccountManager.getInstance(activity).getAccount().getLoginId());
        // The password is stored exactly as typed, trailing space included.
        assertEquals("secret12 ", UserAccountManager.getInstance(activity).getAccount().getPassword());
    }

    @Test
    public void forgotPasswordSendsEmail() throws Exception {
        AppRun.prepareDevice();
        LoginActivity activity = startAtLoginForm();
        type(activity.getWindow().getDecorView(), R.id.input_login_id, "ann@example.com");

        activity.findViewById(R.id.button_forgot_password).performClick();
        // The forgot-password alert opens at once, filled with the e-mail already typed in the
        // login field.
        AlertDialog dialog = shownAlert();
        assertNotNull(dialog);
        EditText emailInput = findEditText(dialog.getWindow().getDecorView());
        assertEquals("ann@example.com", emailInput.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(AppRun.idleUntil(
                () -> bannerShows(activity, "We sent a password change link to ann@example.com"), WAIT));
        // Once the server has sent the link, the forgotten password view is closed.
        assertFalse(activity.forgotPasswordVisible);
    }

    private static EditText findEditText(View view) {
        // Searches depth first and returns the first EditText found, or null when there is none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void serverDemandedPasswordChangeShowsDialog() throws Exception {
        AppRun.prepareDevice();
        LoginActivity activity = startAtLoginForm();
        View root = activity.getWindow().getDecorView();
        // the stand-in's bob@example.com must change his password
        type(root, R.id.input_login_id, "bob@example.com");
        type(root, R.id.input_login_password, "password2");
        activity.signInButton.performClick();

        // The server asks this account to change its password, so the app shows a dialog instead
        // of opening the main screen.
        assertTrue(AppRun.idleUntil(() -> activity.getSupportFragmentManager()
                .findFragmentByTag("change_password_dialog") != null, WAIT));
        DialogFragment change = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("change_password_dialog");
        assertTrue(AppRun.idleUntil(() -> change.getDialog() != null && change.getDialog().isShowing(), WAIT));
        assertNull(startedActivity(activity));

        View dialogRoot = change.getDialog().getWindow().getDecorView();
        type(dialogRoot, R.id.input_change_password_new, "password2b");
        type(dialogRoot, R.id.input_change_password_confirm, "password2b");
        dialogRoot.findViewById(R.id.button_change_password_ok).performClick();

        assertTrue(AppRun.idleUntil(() -> startedActivity(activity) != null, WAIT));
        assertEquals(MainActivity.class.getName(), startedActivity(activity));
        // Confirming the new password completes the login, and the account keeps the new password.
        assertEquals("password2b", UserAccountManager.getInstance(activity).getAccount().getPassword());
    }

    @Test
    public void fleetNamingReplacementAppShowsObsoleteDialog() throws Exception {
        BackendServer server = AppRun.prepareDevice();
        JSONObject android = server.getFleetSettings().getJSONObject("android");
        // Read before the change; the test then polls this same params object to see the refetched
        // app id.
        FleetParams params = FleetManager.getInstance(app()).getFleetParams();
        android.put("app_id", "com.example.replacement");
        try {
            AppRun.refetchSettings();
            assertTrue(AppRun.idleUntil(params::hasAndroidAppId, WAIT));

            LoginActivity activity = start();
            assertTrue(AppRun.idleUntil(() -> shownAlert() != null, WAIT));
            List<String> texts = AppRun.visibleTexts(shownAlert().getWindow().getDecorView());
            assertTrue(texts.toString(), texts.contains(app().getString(R.string.obsolete_dialog_title)));
            assertTrue(texts.contains(app().getString(R.string.obsolete_dialog_ok_button_download)));
            // the obsolete app stays on the splash screen
            AppRun.idleUntil(() -> false, 1000);
            assertEquals(LoginState.SPLASH_SCREEN, activity.state);
        } finally {
            // Set back and fetched again even on failure, and the wait ends once the params no
            // longer report an app id.
            android.put("app_id", "");
            AppRun.refetchSettings();
            AppRun.idleUntil(() -> !params.hasAndroidAppId(), WAIT);
        }
    }

    @Test
    public void noGoogleAccountShowsServicesError() throws Exception {
        AppRun.prepareDevice();
        // Removed before checkStatus so the device status is checked without a Google account;
        // prepareDevice adds the account back for the next test.
        shadowOf(AccountManager.get(app())).removeAllAccounts();
        DeviceManager.getInstance(app()).checkStatus();

        LoginActivity activity = start();
        assertTrue(AppRun.idleUntil(() -> shownAlert() != null, WAIT));
        List<String> texts = AppRun.visibleTexts(shownAlert().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(app().getString(R.string.system_error_no_google_account)));
        assertEquals(LoginState.SPLASH_SCREEN, activity.state);
        assertTrue(activity.loginFormContainer.getVisibility() != View.VISIBLE);
    }

    @Test
    public void queuedNotificationBannerShowsAndGoes() throws Exception {
        AppRun.prepareDevice();
        LoginActivity activity = startAtLoginForm();

        // The banner shows the title "Note" and the text "Banner text".
        AppController.getInstance().enqueueNotification(new NotificationMessage("Note", "Banner text", false, 1000, -1));
        assertTrue(AppRun.idleUntil(() -> bannerShows(activity, "Banner text"), WAIT));
        assertTrue(banner(activity).contains("Note"));

        // The banner fragment goes away by itself once the notification has been shown, and the
        // queue is then empty.
        assertTrue(AppRun.idleUntil(() -> activity.getSupportFragmentManager()
                .findFragmentByTag("notification_dialog") == null, WAIT));
        assertFalse(AppController.getInstance().hasNotifications());
    }
}
