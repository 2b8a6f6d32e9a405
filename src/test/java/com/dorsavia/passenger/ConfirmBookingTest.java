/*
 * Tests the confirm booking screen against the local BackendServer, driving it the way a user
 * would. Each test first registers a fresh passenger and saves a draft with a pickup and a
 * drop-off through BookingManager. It then opens the screen through AppRun.open and works its
 * views and dialogs, running the main looper with AppRun.idleUntil until the screen reacts.
 * Results are checked on the screen, in the notification banner or queue, and in the booking the
 * server sent back. The server and the app's managers outlive each test, so every fleet setting a
 * test changes is set back in a finally block, and closeScreens runs after each test.
 */
package com.dorsavia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.fragment.NotificationFragment;
import com.dorsavia.passenger.manager.BookingManager;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.Booking;
import com.dorsavia.passenger.model.NotificationMessage;
import com.dorsavia.passenger.model.Place;
import com.dorsavia.passenger.model.VehicleType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import backend.BackendServer;

/**
 * The confirm booking screen against the backend stand-in, opened on the draft booking
 * MainActivity leaves (pickup and drop-off saved through BookingManager).
 */
@RunWith(RobolectricTestRunner.class)
public class ConfirmBookingTest {

    /**
     * The ceiling in milliseconds for each idleUntil wait; a wait returns as soon as its condition
     * holds, so passing tests seldom take this long.
     */
    private static final long WAIT = 20000;


    /**
     * The same server instance in every test, because prepareDevice starts it only once per JVM;
     * the settings helpers edit its live fleet settings JSON.
     */
    private BackendServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Starts the server on the first call and gives the device a Google account again before
        // each test.
        server = AppRun.prepareDevice();
        context = RuntimeEnvironment.getApplication();
        // Screens opened before the app reports itself initialised would not have their start-up
        // data, so the test fails here after WAIT ms instead.
        assertTrue("app initialised", AppRun.idleUntil(() -> AppController.getInstance().isInitialized(), WAIT));
    }

    // ------------------------------------------------------------------ tests

    @After
    public void closeScreens() throws Exception {
        // Destroys the screens opened through AppRun.open and waits for any settings fetch still
        // running, so the next test's own fetch is not dropped.
        AppRun.closeScreens();
    }

    @Test
    public void bookingWithTwoPassengersAndNoteReachesServer() throws Exception {
        registerNewPassenger();
        // The screen reads the saved draft when it opens, so saveDraft must come before openScreen
        // in every test.
        saveDraft();
        final ConfirmBookingActivity screen = openScreen();
        // a cash booking keeps the cash label, and the card button stays off
        assertEquals(screen.getLocalizedString(R.string.new_booking_dialog_payment_method_cash),
                screen.selectCardButton.getText().toString());
        assertFalse(screen.selectCardButton.isEnabled());

        // two passengers on the slider, as the user drags it
        SeekBar slider = (SeekBar) screen.findViewById(R.id.slider_confirm_booking_passenger_count);
        // The slider's progress counts from the screen's minimum, so the passenger count is
        // progress plus minPassengers; with a minimum of 1, progress 1 means 2 passengers.
        slider.setProgress(2 - screen.minPassengers);
        // setProgress does not report the end of a drag, so the test calls the listener's
        // stop-tracking method itself, as lifting a finger would.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);

        // a note through the notes dialog
        screen.findViewById(R.id.button_confirm_booking_notes).performClick();
        // The notes button has just shown an alert whose view is the text field, so the latest
        // alert dialog is that dialog and its view can be cast to EditText.
        final AlertDialog notes = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(notes).getView()).setText("Ring twice");
        notes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The note reaches the button only once the dialog has handled the positive click and
        // closed, so the check below waits for that.
        AppRun.idleUntil(() -> !notes.isShowing(), WAIT);
        assertEquals("Ring twice", screen.notesButton.getText().toString());

        AppRun.idleUntil(() -> screen.confirmButton.isEnabled(), WAIT);
        screen.findViewById(R.id.button_confirm_booking).performClick();

        // The screen finishes only after the server has answered the booking, so finishing within
        // WAIT shows that the request succeeded.
        assertTrue("screen ends after the booking", AppRun.idleUntil(() -> screen.isFinishing(), WAIT));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The new booking's id comes back to the caller as the extra "cb_new_id" of the result
        // intent.
        String bookingId = shadowOf(screen).getResultIntent().getStringExtra("cb_new_id");
        assertNotNull(bookingId);
        // the booking as the server stored and answered it
        Booking booked = BookingManager.getInstance(context).getBooking(bookingId);
        assertNotNull(booked);
        // getPassengers returns an Integer, so the expected value is boxed to compare as objects.
        assertEquals(Integer.valueOf(2), booked.getPassengers());
        assertEquals("Ring twice", booked.getNotes());
    }

    @Test
    public void fareEstimateShownForRequiredDropoff() throws Exception {
        registerNewPassenger();
        saveDraft();
        // Fetched before the screen opens, so the screen starts with a required drop-off.
        changeFleetSettings("dropoff_mode", "required");
        try {
            final ConfirmBookingActivity screen = openScreen();
            // fareEstimate stays null until the estimate request is answered.
            assertTrue("fare estimate arrives", AppRun.idleUntil(() -> screen.fareEstimate != null, WAIT));
            assertTrue(AppRun.visibleTexts(screen).contains("Oktogon, Budapest"));
            // The footer shows the label, a space and then the price, so only that prefix is
            // matched.
            assertTrue("estimate in the footer", AppRun.idleUntil(() -> containsPrefix(AppRun.visibleTexts(screen),
                    screen.getLocalizedString(R.string.booking_estimated_price) + " "), WAIT));
        } finally {
            // Set back even when an assertion fails, so later tests meet optional drop-off again.
            changeFleetSettings("dropoff_mode", "optional");
        }
    }

    @Test
    public void validAndInvalidVoucher() throws Exception {
        registerNewPassenger();
        saveDraft();
        final ConfirmBookingActivity screen = openScreen();

        // Entered in lower case; the checks below expect the accepted code in upper case on the
        // button and in the booking.
        enterVoucher(screen, "summer");
        assertTrue("valid voucher accepted", waitForBanner(screen, screen.getLocalizedString(R.string.confirmation_popup_promo_code_valid)));
        assertEquals("SUMMER", screen.voucherButton.getText().toString());
        assertEquals("SUMMER", screen.booking.getVoucher());

        enterVoucher(screen, "NOSUCHV");
        assertTrue("invalid voucher refused", waitForBanner(screen, screen.getLocalizedString(R.string.dialog_error_title)));
        // A refused code leaves the voucher accepted earlier on the booking.
        assertEquals("SUMMER", screen.booking.getVoucher());
    }

    @Test
    public void vehicleTypeChosenOnItsScreenLimitsPassengers() throws Exception {
        registerNewPassenger();
        saveDraft();
        final ConfirmBookingActivity screen = openScreen();
        assertTrue(AppRun.idleUntil(() -> FleetManager.getInstance(context).hasVehicleTypes(), WAIT));

        SeekBar slider = (SeekBar) screen.findViewById(R.id.slider_confirm_booking_passenger_count);
        // Dragging to the slider's maximum makes the booking's passenger count the most the fleet
        // allows, which is read back as most.
        slider.setProgress(slider.getMax());
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        int most = screen.booking.getPassengers();

        screen.findViewById(R.id.button_confirm_booking_vehicle_type).performClick();
        // The click only records the intent for the vehicle type screen, so the test opens that
        // screen itself with the same intent and later hands back its result.
        Intent selector = shadowOf(screen).getNextStartedActivity();
        final VehicleTypeSelectorActivity types = AppRun.open(VehicleTypeSelectorActivity.class, selector).get();
        assertTrue("vehicle types listed", AppRun.idleUntil(() -> types.isVehicleTypesLoaded(), WAIT));

        // the smallest specific vehicle type of the list
        ListView list = (ListView) types.findViewById(R.id.list_vehicle_types);
        // Picks the row with the fewest seats, skipping the "any" subtype and keeping the first on
        // ties; with capacities 4, 3 and 6 it picks the 3.
        int smallest = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            VehicleType type = (VehicleType) list.getAdapter().getItem(i);
            if (!"any".equals(type.getSubtype()) && (smallest < 0
                    || type.getMaxPassengers() < ((VehicleType) list.getAdapter().getItem(smallest)).getMaxPassengers())) {
                smallest = i;
            }
        }
        VehicleType chosen = (VehicleType) list.getAdapter().getItem(smallest);
        // The chosen type must hold fewer passengers than most, or the lowered count below could
        // not be told apart from the old one.
        assertTrue("a vehicle smaller than the fleet", chosen.getMaxPassengers() < most);
        list.performItemClick(null, smallest, smallest);
        assertEquals(chosen.getId(), shadowOf(types).getResultIntent().getStringExtra("vt_id"));

        // Delivers the selector's result to the screen as onActivityResult, which the test expects
        // to cut passengers down to the chosen type's capacity and rename the button.
        shadowOf(screen).receiveResult(selector, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
        assertEquals(Integer.valueOf(chosen.getMaxPassengers()), screen.booking.getPassengers());
        assertEquals(Integer.toString(chosen.getMaxPassengers()), screen.passengerCountText.getText().toString());
        assertEquals(chosen.getName(), ((android.widget.Button) screen.findViewById(R.id.button_confirm_booking_vehicle_type)).getText().toString());
    }

    @Test
    public void pickupOutsideAllowedWindowRefused() throws Exception {
        registerNewPassenger();
        saveDraft();
        final ConfirmBookingActivity screen = openScreen();
        // Kept so the checks can show that a refused time or date leaves both the label and the
        // stored pickup time unchanged.
        final String timeBefore = screen.pickupTimeButton.getText().toString();
        final Long pickupBefore = screen.pickupTime;

        // a time before now on the pickup day
        screen.findViewById(R.id.button_confirm_booking_pickup_time).performClick();
        // The time picker is a DialogFragment found by its tag, and its dialog exists only once
        // the fragment has been shown.
        AppRun.idleUntil(() -> dialogOf(screen, "time_dialog") != null && dialogOf(screen, "time_dialog").isShowing(), WAIT);
        TimePickerDialog time = (TimePickerDialog) dialogOf(screen, "time_dialog");
        // Midnight on the pickup day, which lies before the present for a pickup set for today.
        time.updateTime(0, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String tooEarly = screen.getLocalizedString(R.string.booking_error_pickup_time_too_early_fmt);
        // The message is a format string; only the part before its first '%' is fixed text, so
        // that part is matched as a prefix.
        assertTrue("too early refused", waitForBanner(screen, tooEarly.substring(0, tooEarly.indexOf('%'))));
        assertEquals(timeBefore, screen.pickupTimeButton.getText().toString());
        assertEquals(pickupBefore, screen.pickupTime);

        // a date beyond the furthest allowed
        screen.findViewById(R.id.button_confirm_booking_pickup_date).performClick();
        AppRun.idleUntil(() -> dialogOf(screen, "fragment_date_picker_name") != null
                && dialogOf(screen, "fragment_date_picker_name").isShowing(), WAIT);
        DatePickerDialog date = (DatePickerDialog) dialogOf(screen, "fragment_date_picker_name");
        Calendar far = Calendar.getInstance();
        far.add(Calendar.YEAR, 1);
        // One year after today, picked through the date dialog as a user would.
        date.updateDate(far.get(Calendar.YEAR), far.get(Calendar.MONTH), far.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String tooFar = screen.getLocalizedString(R.string.booking_error_pickup_date_too_ahead_body_fmt);
        assertTrue("too far refused", waitForBanner(screen, tooFar.substring(0, tooFar.indexOf('%'))));
        assertEquals(pickupBefore, screen.pickupTime);
    }

    @Test
    public void cardBookingWithoutCardRefused() throws Exception {
        registerNewPassenger();
        saveDraft();
        final ConfirmBookingActivity screen = openScreen();

        // A newly registered passenger has no saved card, so paying by card is refused when
        // booking.
        screen.findViewById(R.id.radiobutton_confirm_booking_payment_method_card).performClick();
        AppRun.idleUntil(() -> screen.confirmButton.isEnabled(), WAIT);
        screen.findViewById(R.id.button_confirm_booking).performClick();

        assertTrue("refused with its message", waitForBanner(screen,
                screen.getLocalizedString(R.string.payment_message_select_or_add_card)));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void missingCvvRefusedWhenRequired() throws Exception {
        // Changed before the passenger registers and the screen opens, so the screen gets settings
        // that require a CVV; the finally block turns the requirement off again.
        changeCardOptions(true);
        try {
            registerNewPassenger();
            saveDraft();
            final ConfirmBookingActivity screen = openScreen();

            screen.findViewById(R.id.radiobutton_confirm_booking_payment_method_card).performClick();
            AppRun.idleUntil(() -> screen.confirmButton.isEnabled(), WAIT);
            screen.findViewById(R.id.button_confirm_booking).performClick();

            assertTrue("refused for the CVV", waitForBanner(screen,
                    screen.getResources().getString(R.string.new_card_error_invalid_cvv_number)));
            assertFalse(screen.isFinishing());
        } finally {
            changeCardOptions(false);
        }
    }

    // ------------------------------------------------------------------ helpers

    private void registerNewPassenger() {
        // Eight characters of a random UUID make each e-mail address new on the shared server, so
        // registration never meets an account that is already there.
        String email = "cb-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        // A random seven-digit suffix from 1000000 to 9999998 keeps phone numbers apart between
        // tests.
        String phone = "+3670" + (1000000 + (int) (Math.random() * 8999999));
        // Registration answers asynchronously, so waitForAccount runs the looper until the
        // account's login id is this address.
        UserAccountManager.getInstance(context).register("Carla", "Booker", email, phone, "secret123");
        waitForAccount(email);
    }

    private void waitForAccount(final String email) {
        assertTrue("logged in as " + email, AppRun.idleUntil(() -> {
            com.dorsavia.passenger.model.UserAccount account = UserAccountManager.getInstance(context).getAccount();
            return account != null && email.equals(account.getLoginId());
        }, WAIT));
    }

    /** The draft MainActivity saves before it opens the screen. */
    private void saveDraft() throws Exception {
        BookingManager bookings = BookingManager.getInstance(context);
        Booking draft = Booking.createDraft(context);
        // Each Place is built from JSON with an address text and a location of lat and lng.
        draft.setPickupLocation(Place.fromJson(new JSONObject(
                "{\"address\":\"Deak ter 1, Budapest\",\"location\":{\"lat\":47.4979,\"lng\":19.0402}}")));
        draft.setDropoffLocation(Place.fromJson(new JSONObject(
                "{\"address\":\"Oktogon, Budapest\",\"location\":{\"lat\":47.5053,\"lng\":19.0631}}")));
        bookings.saveDraft(draft);
    }

    private ConfirmBookingActivity openScreen() {
        // Opened with no intent, so the screen takes its booking from the saved draft.
        final ConfirmBookingActivity screen = AppRun.open(ConfirmBookingActivity.class, null).get();
        // the booking buttons are enabled a moment after the screen opens
        AppRun.idleUntil(() -> screen.confirmButton.isEnabled(), WAIT);
        return screen;
    }

    private void enterVoucher(ConfirmBookingActivity screen, String code) {
        screen.findViewById(R.id.button_confirm_booking_voucher).performClick();
        // The voucher dialog is the latest alert, and its view is the code field.
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil(() -> !dialog.isShowing(), WAIT);
    }

    /** Changes one mobile fleet setting on the server and lets the app fetch the settings again. */
    private void changeFleetSettings(String key, Object value) throws Exception {
        // Changes the server's live settings object in place; the app sees the change only after
        // refetchSettings has fetched it again.
        server.getFleetSettings().getJSONObject("mobile").put(key, value);
        AppRun.refetchSettings();
    }

    private void changeCardOptions(boolean cvvRequired) throws Exception {
        JSONObject mobile = server.getFleetSettings().getJSONObject("mobile");
        mobile.getJSONObject("payment").getJSONObject("card_options").put("cvv_required", cvvRequired);
        AppRun.refetchSettings();
    }


    /**
     * Returns false for an empty list; matches on a prefix so texts with filled-in values still
     * count.
     */
    private static boolean containsPrefix(List<String> texts, String prefix) {
        for (String text : texts) {
            if (text.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static android.app.Dialog dialogOf(FragmentActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null when no fragment has the tag, when it is not a DialogFragment, or while its
        // dialog has not been created.
        return fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
    }

    /** Waits until the text is shown as a notification: in the banner or queued for it. */
    static boolean waitForBanner(final FragmentActivity activity, final String text) {
        // Passes if the banner fragment's dialog shows a text starting with the given one.
        // Otherwise it takes queued notifications out of the queue one by one and matches their
        // title or message. Notifications polled here are removed and are never shown afterwards.
        return AppRun.idleUntil(() -> {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("notification_dialog");
            if (fragment instanceof NotificationFragment && ((NotificationFragment) fragment).getDialog() != null
                    && containsPrefix(AppRun.visibleTexts(((NotificationFragment) fragment).getDialog().getWindow().getDecorView()), text)) {
                return true;
            }
            // the banner shows one notification at a time; the later ones wait in the queue
            for (NotificationMessage queued; (queued = AppController.getInstance().pollNotification()) != null; ) {
                if ((queued.title != null && queued.title.startsWith(text)) || (queued.message != null && queued.message.startsWith(text))) {
                    return true;
                }
            }
            return false;
        }, WAIT);
    }
}
