/*
 * Robolectric tests that drive MainActivity and the screens it starts against the backend returned
 * by AppRun.prepareDevice. Each test calls openMain, which registers a fresh passenger, waits for
 * the login and opens the main screen. openMain keeps the ActivityController in a field so
 * tearDown can destroy whatever activity is still running and then log out. The tests act by
 * clicking views, by building the next activity from the intent the previous one started, and by
 * handing results back with receiveResult. Asynchronous work is awaited by polling a condition
 * with AppRun.idleUntil for up to WAIT milliseconds.
 */
package com.dorsavia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cabmeapp.android.passenger.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.dorsavia.passenger.constant.CommonParams;
import com.dorsavia.passenger.manager.BookingManager;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.Booking;
import com.dorsavia.passenger.model.Place;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import backend.BackendServer;

/**
 * The main map screen and the screens around it (address search, booking list, left menu, profile,
 * tracking), opened as the app opens MainActivity after a login, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Poll limit in milliseconds for AppRun.idleUntil, so 20 seconds; the driver wait in the
     * tracking test allows 3 * WAIT, which is 60 seconds.
     */
    private static final long WAIT = 20000;

    /**
     * Its fleet settings are a live JSONObject: a test that edits it changes what the app gets on
     * its next settings fetch, so such a test puts the old value back.
     */
    private BackendServer server;
    /**
     * Null until openMain runs, and replaced when a test rebuilds the activity, so tearDown always
     * sees the latest instance.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = AppRun.prepareDevice();
    }

    @After
    public void tearDown() {
        // Skips the lifecycle calls when no screen was opened or the activity is already
        // finishing, as after the logout test, so an activity is not destroyed twice.
        if (controller != null && !controller.get().isFinishing()) {
            controller.pause().stop().destroy();
        }
        // Runs after every test, whatever it did, so the next test's openMain starts from a
        // logged-out account manager.
        UserAccountManager.getInstance(app()).logout(true);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers a new passenger (logged in on success) and opens the main screen once its map centre has an address. */
    private MainActivity openMain() {
        // Registration goes through the app's managers, so it must wait until AppController
        // reports initialisation.
        assertTrue("app initialized", AppRun.idleUntil(() -> AppController.getInstance().isInitialized(), WAIT));
        // nanoTime makes the address differ on each call, so tests sharing one JVM never register
        // the same email twice.
        String email = "main" + System.nanoTime() + "@example.com";
        UserAccountManager accounts = UserAccountManager.getInstance(app());
        accounts.register("Eva", "Kiss", email, "+36301234500", "password1");
        // Matching the email, and not just the LOGGED_IN state, keeps an account still cached from
        // an earlier test from passing the check.
        assertTrue("logged in", AppRun.idleUntil(() -> accounts.getState() == UserAccountManager.STATE.LOGGED_IN
                && email.equals(accounts.getAccount().getEmail()), WAIT));

        // setup() drives create, start and resume, so the map and its listeners exist when the
        // method returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // pickupPlace is still null when the activity has just been built and is non-null once the
        // map centre has an address; every test below reads it right away.
        assertTrue("centre address shown", AppRun.idleUntil(() -> activity.pickupPlace != null, WAIT));
        return activity;
    }

    /**
     * Throws ClassCastException if the id is not a TextView; callers pass only label and text view
     * ids.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(FragmentActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** A booking of the logged-in passenger at the place, sent the way the confirm screen sends it; @return its id */
    private static String book(Place pickup) {
        // Snapshots the ids that exist before saving, so the new booking is told apart from
        // bookings left by earlier tests.
        BookingManager bookings = BookingManager.getInstance(app());
        Set<String> before = new HashSet<String>();
        for (Booking booking : bookings.getBookings()) {
            before.add(booking.getId());
        }
        Booking booking = Booking.create(FleetManager.getInstance(app()).getFleetParams(), pickup, null, null,
                CommonParams.PAYMENT_METHOD.CASH, null, null, 1, null, 0, Booking.PHASE.INCOMING, null, null, null, null);
        bookings.saveBooking(booking);
        // One-element array, because the lambda below cannot assign a local variable; if several
        // new ids turn up, the last one in list order wins.
        String[] id = new String[1];
        assertTrue("booking stored", AppRun.idleUntil(() -> {
            for (Booking stored : bookings.getBookings()) {
                if (!before.contains(stored.getId())) {
                    id[0] = stored.getId();
                }
            }
            return id[0] != null;
        }, WAIT));
        return id[0];
    }

    /** @return the position of the booking in the list, -1 if not listed */
    private static int position(ListView list, String bookingId) {
        // Linear scan of the adapter; every item is cast to Booking, so the list must hold only
        // bookings.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (bookingId.equals(((Booking) list.getAdapter().getItem(i)).getId())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void mapCentreIsReverseGeocodedIntoThePickupAddress() {
        MainActivity activity = openMain();
        // The first reverse-geocoded address is shown as soon as openMain returns.
        assertEquals(activity.pickupPlace.getAddress(), text(activity, R.id.text_booking_action_address));

        // the user drags the map to Váci utca
        activity.googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(47.4937, 19.0523)));
        // moveCamera triggers a new reverse geocode of the centre; the label changes only when the
        // answer arrives, so it is polled.
        assertTrue(AppRun.idleUntil(() -> text(activity, R.id.text_booking_action_address).startsWith("Váci utca 19"), WAIT));
        assertTrue(activity.pickupPlace.getAddress().startsWith("Váci utca 19"));
        // The stored location is the camera target itself, exact to 1e-6 degrees.
        assertEquals(47.4937, activity.pickupPlace.getLocation().getLatitude(), 1e-6);
    }

    @Test
    public void addressSearchResultMovesTheMap() {
        MainActivity activity = openMain();
        // Tapping the address opens the search screen and passes the current centre as the
        // asr_query_loc extra.
        activity.findViewById(R.id.text_booking_action_address).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddressSearchActivity.class.getName(), search.getComponent().getClassName());
        assertNotNull(search.getParcelableExtra("asr_query_loc"));

        // Built from the captured intent so the search screen receives that extra.
        AddressSearchActivity searchActivity = Robolectric.buildActivity(AddressSearchActivity.class, search).setup().get();
        ((EditText) searchActivity.findViewById(R.id.edit_address_search_query)).setText("Kirá");
        ListView list = (ListView) searchActivity.findViewById(R.id.list_address_search_suggestions);
        // Typing the partial street name must give exactly one suggestion.
        assertTrue("suggestions", AppRun.idleUntil(() -> list.getAdapter().getCount() == 1, WAIT));
        assertEquals("Király utca 26, 1061 Budapest, Hungary", list.getAdapter().getItem(0));

        // The view argument is null; only position 0 matters to the item listener.
        list.performItemClick(null, 0, 0);
        assertTrue(AppRun.idleUntil(searchActivity::isFinishing, WAIT));
        assertEquals(AddressSearchActivity.RESULT_OK, shadowOf(searchActivity).getResultCode());

        // Hands the search screen's result back to the main screen by hand, as the system would on
        // return.
        shadowOf(activity).receiveResult(search, shadowOf(searchActivity).getResultCode(), shadowOf(searchActivity).getResultIntent());
        // the camera change of the search result does not geocode the chosen address away
        assertTrue(AppRun.idleUntil(() -> !activity.addressSelected, WAIT));
        // The condition is never true, so this idles the full 1.5 s, giving any late geocoding
        // time to overwrite the chosen address before the checks run.
        AppRun.idleUntil(() -> false, 1500);
        // Exact LatLng equality: the centre is the search result's coordinates, not a rounded or
        // geocoded point.
        assertEquals(new LatLng(47.4990, 19.0600), activity.centerLocation);
        assertEquals("Király utca 26, 1061 Budapest, Hungary", text(activity, R.id.text_booking_action_address));
        assertEquals("Király utca 26, 1061 Budapest, Hungary", activity.pickupPlace.getAddress());
    }

    @Test
    public void nearbyDriversAndTheirEtaAreShown() {
        MainActivity activity = openMain();
        FleetManager fleet = FleetManager.getInstance(app());
        // Waits until the fleet manager has at least one driver position and a positive ETA.
        assertTrue("drivers", AppRun.idleUntil(() -> fleet.getDriverLocations().length > 0 && fleet.getEta() > 0, WAIT));
        // Builds the expected label the way the screen is expected to: the time_to_pickup_in
        // format with the ETA as a string.
        String eta = String.format(app().getString(R.string.time_to_pickup_in), Integer.toString(fleet.getEta()));
        assertTrue(AppRun.idleUntil(() -> eta.equals(text(activity, R.id.text_button_booking_action_eta)), WAIT));
    }

    @Test
    public void dropoffIsAskedForWhenTheFleetRequiresIt() throws Exception {
        // mobile is the live settings object, so put changes what the server serves; the old mode
        // is kept for the finally block.
        JSONObject mobile = server.getFleetSettings().getJSONObject("mobile");
        String mode = mobile.getString("dropoff_mode");
        mobile.put("dropoff_mode", "required");
        try {
            MainActivity activity = openMain();
            // Waits until the app has fetched the changed settings; until then the button still
            // follows the old mode.
            assertTrue("settings fetched", AppRun.idleUntil(() -> activity.getFleetParams().getDropoffMode()
                    == CommonParams.DROPOFF_MODE.REQUIRED, WAIT));

            // With a required drop-off the action button moves to the DROPOFF state and starts no
            // activity, which the assertNull below confirms.
            activity.findViewById(R.id.button_booking_action).performClick();
            assertEquals(MainActivity.STATE.DROPOFF, activity.state);
            assertTrue(AppRun.idleUntil(() -> app().getString(R.string.confirmation_dropoff_location)
                    .equals(text(activity, R.id.label_booking_action_address)), WAIT));
            assertEquals(app().getString(R.string.map_book_button_pre_payment_dropoff), text(activity, R.id.text_button_booking_action));
            assertEquals(View.VISIBLE, activity.backButton.getVisibility());
            assertNull(shadowOf(activity).getNextStartedActivity());

            // back to the pickup
            activity.onBackPressed();
            // Back steps from DROPOFF to PICKUP instead of closing the screen.
            assertEquals(MainActivity.STATE.PICKUP, activity.state);
            assertTrue(AppRun.idleUntil(() -> app().getString(R.string.confirmation_pickup_location)
                    .equals(text(activity, R.id.label_booking_action_address)), WAIT));
        } finally {
            // In finally so later tests get the original drop-off mode even when an assertion
            // failed.
            mobile.put("dropoff_mode", mode);
        }
    }

    @Test
    public void bookingChosenFromTheListIsTrackedWithItsDriverThenStopped() {
        MainActivity activity = openMain();
        // Booked at the place the map already shows, so the booking needs no further input.
        String bookingId = book(activity.pickupPlace);

        activity.findViewById(R.id.button_main_show_bookings).performClick();
        ListView list = (ListView) activity.findViewById(R.id.list_bookings);
        assertTrue("listed", AppRun.idleUntil(() -> position(list, bookingId) >= 0, WAIT));
        // The position is looked up again, because the list may have been reordered since the
        // wait.
        list.performItemClick(null, position(list, bookingId), 0);

        assertTrue("tracking", AppRun.idleUntil(() -> activity.state == MainActivity.STATE.TRACKING
                && activity.trackingContainer.getVisibility() == View.VISIBLE, WAIT));
        assertEquals(bookingId, activity.trackedBooking.getId());
        // Driver details arrive later than the tracking state, so this wait gets three times WAIT.
        assertTrue("driver", AppRun.idleUntil(() -> "Peter Nagy".equals(text(activity, R.id.text_main_tracking_driver_name)), 3 * WAIT));
        assertEquals("ABC-123", text(activity, R.id.text_main_tracking_driver_vehicle_number));
        // The status label is the localized text of the booking's current phase.
        assertEquals(activity.getLocalizedString(activity.trackedBooking.getPhase().getStringResId()),
                text(activity, R.id.text_main_tracking_status));

        // the fleet lets the passenger call the driver
        assertTrue(AppRun.idleUntil(() -> activity.findViewById(R.id.iv_main_tracking_phone).getVisibility() == View.VISIBLE, WAIT));
        activity.findViewById(R.id.iv_main_tracking_phone).performClick();
        // getLatestDialog returns the contact dialog just opened by the phone icon.
        Dialog contact = ShadowDialog.getLatestDialog();
        assertTrue(contact.isShowing());
        contact.findViewById(R.id.tv_contact_driver_call).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+36301234567", dial.getDataString());
        assertFalse(contact.isShowing());
        // with no app for messages the screen stays and the dialog closes
        shadowOf(app()).checkActivities(true);
        activity.findViewById(R.id.iv_main_tracking_phone).performClick();
        Dialog message = ShadowDialog.getLatestDialog();
        message.findViewById(R.id.tv_contact_driver_message).performClick();
        assertFalse(message.isShowing());

        // a draft saved while tracking keeps its places
        Booking draft = Booking.createDraft(activity);
        draft.setPickupLocation(activity.pickupPlace);
        BookingManager.getInstance(app()).saveDraft(draft);
        assertNotNull(activity.draftBooking.getPickupLocation());

        // Closing returns to PICKUP and clears trackedBooking at once; the container visibility
        // changes are polled below.
        activity.findViewById(R.id.button_main_tracking_close).performClick();
        assertEquals(MainActivity.STATE.PICKUP, activity.state);
        assertEquals(null, activity.trackedBooking);
        assertTrue(AppRun.idleUntil(() -> activity.bookingActionsContainer.getVisibility() == View.VISIBLE
                && activity.trackingContainer.getVisibility() == View.GONE, WAIT));
    }

    @Test
    public void leftMenuContactsSupportAndLogsOut() {
        MainActivity activity = openMain();
        // The contact links sit in a section that opens only after its header is clicked.
        activity.findViewById(R.id.button_main_show_menu).performClick();
        activity.findViewById(R.id.container_left_menu_contact_header).performClick();
        assertEquals("support@dorsavia.example", text(activity, R.id.link_left_menu_contact_email));
        assertEquals("+3612345000", text(activity, R.id.link_left_menu_contact_phone));

        activity.findViewById(R.id.container_left_menu_contact_email).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@dorsavia.example", mail.getDataString());

        activity.findViewById(R.id.container_left_menu_contact_phone).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+3612345000", call.getDataString());

        activity.findViewById(R.id.container_left_menu_logout).performClick();
        // Logout finishes the main screen and starts LoginActivity; the manager state is checked
        // right after.
        assertTrue(AppRun.idleUntil(activity::isFinishing, WAIT));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(UserAccountManager.STATE.LOGGED_OUT, UserAccountManager.getInstance(app()).getState());

        // the closed screen's menu no longer listens to the app's events
        Fragment menu = activity.getSupportFragmentManager().findFragmentById(R.id.container_left_menu);
        controller.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(menu));
    }

    @Test
    public void profileShowsTheAccountAndSendsTheEmailChange() {
        MainActivity activity = openMain();
        String email = UserAccountManager.getInstance(app()).getAccount().getEmail();
        activity.findViewById(R.id.button_main_show_menu).performClick();
        activity.findViewById(R.id.container_left_menu_user_profile_header).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), open.getComponent().getClassName());
        // Paused by hand, as the system would pause it when the profile screen comes to the front.
        controller.pause();

        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, open).setup().get();
        // Collects the texts of the visible views, so each field can be checked by value alone.
        List<String> texts = AppRun.visibleTexts(profile);
        assertTrue(texts.contains("Eva"));
        assertTrue(texts.contains("Kiss"));
        assertTrue(texts.contains("+36301234500"));
        assertTrue(texts.contains(email));

        profile.findViewById(R.id.button_user_profile_change_email).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The flag is set as soon as the email dialog opens and is cleared after the positive
        // button, which the poll below waits for.
        assertTrue(profile.emailEditing);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.idleUntil(() -> !profile.emailEditing, WAIT));

        // The expected banner text embeds the account's email.
        String sent = "We sent a password change link to " + email;
        assertTrue("answer shown", AppRun.idleUntil(() -> {
            // The banner is a DialogFragment tagged notification_dialog; getDialog stays null
            // until it is shown, so both checks are needed before reading its views.
            DialogFragment banner = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("notification_dialog");
            return banner != null && banner.getDialog() != null
                    && AppRun.visibleTexts(banner.getDialog().getWindow().getDecorView()).contains(sent);
        }, WAIT));
    }

    @Test
    public void pushAboutABookingOpensItsTrackingAndTheNextStartTracksItAgain() {
        MainActivity activity = openMain();
        String bookingId = book(activity.pickupPlace);
        assertEquals(MainActivity.STATE.PICKUP, activity.state);

        // The push receive action with the app's own package set, so only this app's receivers get
        // the broadcast.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.setPackage(app().getPackageName());
        push.putExtra("booking_id", bookingId);
        push.putExtra("message", "Your driver is on the way");
        app().sendBroadcast(push);
        // Runs the receiver and any work it posts on the main looper before the notification is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up with the booking id as its tag.
        Notification notification = shadowOf(notifications).getNotification(bookingId, 24);
        assertNotNull(notification);

        // the user taps it
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        // pause, newIntent and resume mimic delivering the tap to the screen that is already
        // running.
        controller.pause();
        controller.newIntent(tapped);
        controller.resume();
        assertEquals(MainActivity.STATE.TRACKING, activity.state);
        assertEquals(bookingId, activity.trackedBooking.getId());
        // Opening the booking from the notification removes that notification.
        assertEquals(null, shadowOf(notifications).getNotification(bookingId, 24));

        // the app is closed while tracking and started again
        controller.pause().stop().destroy();
        // Reassigns the field so tearDown destroys this new instance and not the old one.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity again = controller.get();
        assertEquals(MainActivity.STATE.TRACKING, again.state);
        assertEquals(bookingId, again.trackedBooking.getId());
    }
}
