/*
 * Robolectric tests of the card list, adding and picking cards, the CVV confirmation and the
 * prepaid payment pages. setUp registers a fresh passenger with a random email and phone before
 * each test. The tests reach the server both through the app's screens and directly over HTTP on
 * the cards endpoint with the account's access token, so server data can change behind the app and
 * be checked afterwards. Tests that alter fleet settings record what they changed in fields, and
 * closeScreens undoes those edits and makes the app refetch. Screens are opened with AppRun.open,
 * and results are handed back to the calling screen by hand with receiveResult.
 */
package com.dorsavia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.cabmeapp.android.passenger.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.dorsavia.passenger.manager.BookingManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.Booking;
import com.dorsavia.passenger.model.CardModel;
import com.dorsavia.passenger.model.Place;
import com.dorsavia.passenger.model.UserAccount;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.SimpleSwipeUndoAdapter;
import com.paypal.android.sdk.payments.PaymentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

/**
 * The payment card screens, the PayU page and PayPal against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentScreensTest {

    /**
     * Poll limit in milliseconds for AppRun.idleUntil, so 20 seconds.
     */
    private static final long WAIT = 20000;

    /**
     * The cards endpoint on the loopback port used by AppRun; request appends the access token as
     * a query parameter.
     */
    private static final String API = "http://127.0.0.1:" + AppRun.PORT + "/passenger/v1/cards";

    private Context context;

    /** The payment method a test enabled on the server, and its type before; put back after the test. */
    private JSONObject enabledMethod;
    /**
     * Null when no test changed a payment method; JUnit 4 builds a new test instance per test
     * method, so these fields start null in every test.
     */
    private String enabledMethodType;
    /** The card options a test made ask for the CVV; put back after the test. */
    private JSONObject cvvOptions;

    @Before
    public void setUp() throws Exception {
        AppRun.prepareDevice();
        context = RuntimeEnvironment.getApplication();
        assertTrue("app initialised", AppRun.idleUntil(() -> AppController.getInstance().isInitialized(), WAIT));
        // Eight characters of a random UUID keep the email unique across tests in one JVM.
        String email = "pay-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        // 1000000 + (int) (random * 8999999) lies from 1000000 to 9999998, always seven digits;
        // for example random 0.5 gives 1000000 + 4499999 = 5499999, so the phone is +36205499999.
        String phone = "+3620" + (1000000 + (int) (Math.random() * 8999999));
        UserAccountManager.getInstance(context).register("Paula", "Payer", email, phone, "secret123");
        // The account's login id is compared with the email, so an account left from another test
        // does not satisfy the wait.
        assertTrue("registered", AppRun.idleUntil(() -> {
            UserAccount account = UserAccountManager.getInstance(context).getAccount();
            return account != null && email.equals(account.getLoginId());
        }, WAIT));
    }

    @After
    public void closeScreens() throws Exception {
        AppRun.closeScreens();
        // Resets the mode fields to postpaid and optional, then puts back the method's saved type,
        // and only then refetches so the app sees all the changes at once.
        if (enabledMethod != null) {
            AppRun.prepareDevice().getFleetSettings().getJSONObject("mobile")
                    .put("payment_mode", "postpaid").put("dropoff_mode", "optional");
            enabledMethod.put("type", enabledMethodType);
            AppRun.refetchSettings();
        }
        if (cvvOptions != null) {
            // Sets the flag back to false and refetches, so the next test's confirm screen does
            // not ask for a CVV.
            cvvOptions.put("cvv_required", false);
            AppRun.refetchSettings();
        }
    }

    @Test
    public void cardListShownAndRefreshed() throws Exception {
        // Added directly on the server before the screen opens, so the first load must already
        // list it.
        addCardOnServer("4111111111111111");
        final PaymentManagementActivity screen = AppRun.open(PaymentManagementActivity.class, null).get();
        assertTrue("the user's card listed", AppRun.idleUntil(() -> screen.cardAdapter.getCount() == 1, WAIT));
        // A card is shown masked with only its last four digits in clear.
        assertTrue(AppRun.visibleTexts(screen).contains("**** **** **** 1111"));

        // a card added elsewhere appears after a pull to refresh
        addCardOnServer("5555555555554444");
        // Sends a touch drag; isRefreshing is checked at once, before any idling lets the reload
        // finish.
        pullDown(screen.refreshLayout);
        assertTrue("refreshing", screen.refreshLayout.isRefreshing());
        assertTrue("refreshed list", AppRun.idleUntil(() -> screen.cardAdapter.getCount() == 2
                && !screen.refreshLayout.isRefreshing(), WAIT));
        assertTrue(AppRun.visibleTexts(screen).contains("**** **** **** 4444"));
    }

    @Test
    public void cardSwipedAwayIsRemovedOnServerAndUndoKeepsIt() throws Exception {
        addCardOnServer("4111111111111111");
        addCardOnServer("5555555555554444");
        final PaymentManagementActivity screen = AppRun.open(PaymentManagementActivity.class, null).get();
        assertTrue(AppRun.idleUntil(() -> screen.cardAdapter.getCount() == 2 && screen.cardListView.getChildCount() == 2, WAIT));
        // The list's adapter is the swipe-undo wrapper around cardAdapter; it provides the undo
        // view of each row.
        SimpleSwipeUndoAdapter undoAdapter = (SimpleSwipeUndoAdapter) screen.cardListView.getAdapter();

        // swiped, then undone
        screen.cardListView.dismiss(0);
        // The condition is never true, so this idles the full second for the swipe animation.
        AppRun.idleUntil(() -> false, 1000);
        View undoButton = undoAdapter.getUndoView(screen.cardListView.getChildAt(0)).findViewById(R.id.button_card_list_item_undo);
        assertEquals(View.VISIBLE, undoButton.getVisibility());
        undoButton.performClick();
        AppRun.idleUntil(() -> false, 1000);
        assertEquals(2, screen.cardAdapter.getCount());
        // Undo must leave both cards on the server as well, so no delete request was sent.
        assertEquals(2, cardsOnServer());

        // swiped and let go
        final String removed = screen.cardAdapter.getItem(0).getId();
        // Dismissing the same row again while its undo view shows commits the removal, which is
        // what sends the delete.
        screen.cardListView.dismiss(0);
        AppRun.idleUntil(() -> false, 1000);
        screen.cardListView.dismiss(0);
        // cardRequestPending must also be false, so the server call has finished before the server
        // count is read.
        assertTrue("removed from the list", AppRun.idleUntil(() -> screen.cardAdapter.getCount() == 1
                && !screen.cardRequestPending, WAIT));
        assertEquals(1, cardsOnServer());
        // The card left is the other one, not the one just removed.
        assertTrue(!removed.equals(screen.cardAdapter.getItem(0).getId()));
    }

    @Test
    public void cardAddedAndListed() throws Exception {
        ActivityController<PaymentManagementActivity> controller = AppRun.open(PaymentManagementActivity.class, null);
        final PaymentManagementActivity screen = controller.get();
        // The result is not asserted: the test goes on even if the empty label never appears
        // within WAIT.
        AppRun.idleUntil(() -> !screen.cardRequestPending && screen.emptyLabel.getVisibility() == View.VISIBLE, WAIT);

        screen.findViewById(R.id.button_add_new_card).performClick();
        Intent addIntent = shadowOf(screen).getNextStartedActivity();
        // The list is paused while the add screen is in front and resumed once its result has been
        // handed back.
        controller.pause();
        final AddCardActivity add = AppRun.open(AddCardActivity.class, addIntent).get();
        ((EditText) add.findViewById(R.id.edit_add_card_number)).setText("5555 5555 5555 4444");
        ((EditText) add.findViewById(R.id.edit_add_card_expiry)).setText("11/39");
        ((EditText) add.findViewById(R.id.edit_add_card_cvv)).setText("123");
        ((EditText) add.findViewById(R.id.edit_add_card_holder)).setText("Paula Payer");
        // The number is typed with spaces; saving succeeds only if the screen accepts that format,
        // after which it finishes.
        add.findViewById(R.id.button_add_card_save).performClick();

        assertTrue("saved", AppRun.idleUntil(() -> add.isFinishing(), WAIT));
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The new card's token comes back in the ac_token extra; the list must later show a card
        // with this token.
        String token = shadowOf(add).getResultIntent().getStringExtra("ac_token");
        assertNotNull(token);
        assertEquals(1, cardsOnServer());

        // The result is delivered before resume, in the order the system uses on return.
        shadowOf(screen).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        controller.resume();
        assertTrue("listed", AppRun.idleUntil(() -> screen.cardAdapter.getCount() == 1, WAIT));
        assertEquals(token, screen.cardAdapter.getItem(0).getToken());
        assertTrue(AppRun.visibleTexts(screen).contains("**** **** **** 4444"));
    }

    @Test
    public void cardPickedAndTheConfirmedCvvAreBooked() throws Exception {
        // put returns the card_options object itself, so cvvOptions is the live object
        // closeScreens resets.
        cvvOptions = AppRun.prepareDevice().getFleetSettings().getJSONObject("mobile")
                .getJSONObject("payment").getJSONObject("card_options").put("cvv_required", true);
        // Refetched before opening the confirm screen, so it starts with the CVV requirement.
        AppRun.refetchSettings();
        addCardOnServer("4111111111111111");
        BookingManager bookings = BookingManager.getInstance(context);
        // A draft with a pickup parsed from JSON, saved before the confirm screen opens because
        // that screen books from the stored draft.
        Booking draft = Booking.createDraft(context);
        draft.setPickupLocation(Place.fromJson(new JSONObject(
                "{\"address\":\"Deak ter 1, Budapest\",\"location\":{\"lat\":47.4979,\"lng\":19.0402}}")));
        bookings.saveDraft(draft);
        final ConfirmBookingActivity booking = AppRun.open(ConfirmBookingActivity.class, null).get();
        booking.findViewById(R.id.radiobutton_confirm_booking_payment_method_card).performClick();
        // Not asserted: the card button becomes enabled only after the card payment choice is
        // processed.
        AppRun.idleUntil(() -> booking.selectCardButton.isEnabled(), WAIT);

        booking.findViewById(R.id.button_confirm_booking_select_card).performClick();
        Intent pick = shadowOf(booking).getNextStartedActivity();
        assertEquals(PaymentManagementActivity.class.getName(), pick.getComponent().getClassName());
        final PaymentManagementActivity cards = AppRun.open(PaymentManagementActivity.class, pick).get();
        assertTrue(AppRun.idleUntil(() -> cards.cardAdapter.getCount() == 1 && cards.cardListView.getChildCount() == 1, WAIT));
        CardModel card = cards.cardAdapter.getItem(0);
        // Clicking a row of a list opened for picking finishes the screen with that card's token.
        cards.cardListView.performItemClick(cards.cardListView.getChildAt(0), 0, 0);

        assertTrue(cards.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cards).getResultCode());
        assertEquals(card.getToken(), shadowOf(cards).getResultIntent().getStringExtra("ac_token"));

        // Handed back by hand; the booking must then hold the token and the button show the card's
        // display name.
        shadowOf(booking).receiveResult(pick, Activity.RESULT_OK, shadowOf(cards).getResultIntent());
        assertEquals(card.getToken(), booking.booking.getCardToken());
        assertEquals(card.getDisplayName(), booking.selectCardButton.getText().toString());

        // the CVV confirmed in its dialog is booked, not a later edit the passenger cancelled
        answerCvvDialog(booking, "123", DialogInterface.BUTTON_POSITIVE);
        answerCvvDialog(booking, "", DialogInterface.BUTTON_NEGATIVE);
        // The confirm button is enabled once the confirmed CVV has been applied.
        assertTrue(AppRun.idleUntil(() -> booking.confirmButton.isEnabled(), WAIT));
        booking.findViewById(R.id.button_confirm_booking).performClick();
        assertTrue("booked", AppRun.idleUntil(booking::isFinishing, WAIT));
        assertEquals(Activity.RESULT_OK, shadowOf(booking).getResultCode());
    }

    @Test
    public void payUPageOpenedAfterAPrepaidBookingTakesThePayment() throws Exception {
        // The method at index 3 is enabled with the given type; the app then gets the prepaid,
        // required drop-off settings.
        BackendServer server = prepaidFleetWith(3, "payu");
        ActivityController<MainActivity> controller = AppRun.open(MainActivity.class, null);
        String bookingId = bookWithTheCardChoice(controller);

        // the tracked booking waits in pending for its payment: the main screen opens the PayU page
        ShadowActivity.IntentForResult started = nextStartedForResult(controller.get());
        assertEquals(PayUNGAActivity.class.getName(), started.intent.getComponent().getClassName());
        // The payment URL comes from the booking's payment info as the app stored it after
        // booking.
        String payUrl = BookingManager.getInstance(context).getBooking(bookingId).getPaymentInfo().getUrls().getPaymentUrl();
        assertEquals(payUrl, started.intent.getStringExtra("payment_url"));
        PayUNGAActivity page = AppRun.open(PayUNGAActivity.class, started.intent).get();
        WebView web = (WebView) page.findViewById(R.id.wv_payunga);
        // The page loads exactly that URL into its WebView.
        assertEquals(payUrl, shadowOf(web).getLastLoadedUrl());

        // the user pays: the page and its return link, loaded as the WebView would
        Matcher pay = Pattern.compile("href=\"([^\"]*action=return)\"").matcher(load(payUrl));
        // The server's page must contain a link whose href ends in action=return.
        assertTrue(pay.find());
        // Fetching the return link tells the server the payment is done; the next line reports the
        // same URL to the page's WebViewClient, which finishes the page with RESULT_OK.
        load(pay.group(1));
        shadowOf(web).getWebViewClient().onPageStarted(web, pay.group(1), null);
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue("paid on the server", server.isPaid(bookingId));

        // Opened again from the same intent to check that the back button cancels with
        // RESULT_CANCELED.
        PayUNGAActivity cancelled = AppRun.open(PayUNGAActivity.class, started.intent).get();
        ((Button) cancelled.findViewById(R.id.bt_payunga_button_back)).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void payPalAnsweringUnpaidLeavesTheBookingUnpaid() throws Exception {
        // The method at index 2 is enabled with the given type, and the card choice on the confirm
        // screen then books with it.
        BackendServer server = prepaidFleetWith(2, "paypal");
        ActivityController<MainActivity> controller = AppRun.open(MainActivity.class, null);
        final MainActivity main = controller.get();
        // booked with PayPal (the card choice is labelled PayPal)
        String bookingId = bookWithTheCardChoice(controller);

        // the tracked prepaid booking asks PayPal for the payment; the stand-in answers cancelled
        ShadowActivity.IntentForResult started = nextStartedForResult(main);
        assertEquals(PaymentActivity.class.getName(), started.intent.getComponent().getClassName());
        // setup() runs the payment activity's own result handling; the code and intent it set are
        // then handed to the main screen.
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, started.intent).setup().get();
        shadowOf(main).receiveResult(started.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());

        // The condition is never true, so this idles the full second for the app to handle the
        // result.
        AppRun.idleUntil(() -> false, 1000);
        assertFalse("not paid on the server", server.isPaid(bookingId));
        // The booking goes back to the DRAFT phase after the unpaid answer.
        assertEquals(Booking.PHASE.DRAFT, BookingManager.getInstance(context).getBooking(bookingId).getPhase());
    }

    // ------------------------------------------------------------------ helpers


    /**
     * Makes the fleet on the server prepaid with a required drop-off and the payment method at the
     * index enabled as the type, and lets the app fetch the settings.
     */
    private BackendServer prepaidFleetWith(int index, String type) throws Exception {
        // Edits the server's live settings, so the changes apply on the app's next fetch.
        BackendServer server = AppRun.prepareDevice();
        JSONObject mobile = server.getFleetSettings().getJSONObject("mobile");
        // Keeps a reference to the method object and its current type, so closeScreens can restore
        // them.
        enabledMethod = mobile.getJSONObject("payment").getJSONArray("methods").getJSONObject(index);
        enabledMethodType = enabledMethod.getString("type");
        mobile.put("payment_mode", "prepaid").put("dropoff_mode", "required");
        enabledMethod.put("type", type);
        AppRun.refetchSettings();
        return server;
    }

    /**
     * Books from the main screen with a required drop-off: pickup at the map centre, drop-off at
     * Király utca, the card choice on the confirm screen; the main screen then tracks the booking.
     * @return the booking's id
     */
    private static String bookWithTheCardChoice(ActivityController<MainActivity> controller) {
        final MainActivity main = controller.get();
        // a new passenger's draft: the one an earlier test of this JVM left holds its payment choice
        BookingManager.getInstance(main.getApplicationContext()).saveDraft(Booking.createDraft(main));
        assertTrue(AppRun.idleUntil(() -> main.pickupPlace != null, WAIT));
        // The first click accepts the pickup; with a required drop-off the screen then asks for
        // the drop-off place.
        main.findViewById(R.id.button_booking_action).performClick();
        // The map is moved and the wait below holds until the centre resolves to Király utca.
        main.googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(47.4990, 19.0600)));
        assertTrue(AppRun.idleUntil(() -> main.pickupPlace != null && main.pickupPlace.getAddress().startsWith("Király utca"), WAIT));
        main.findViewById(R.id.button_booking_action).performClick();
        // The second click starts the confirm screen for a result.
        Intent confirm = shadowOf(main).getNextStartedActivityForResult().intent;
        // Paused while the confirm screen is in front and resumed after its result is handed back.
        controller.pause();

        final ConfirmBookingActivity booking = AppRun.open(ConfirmBookingActivity.class, confirm).get();
        booking.findViewById(R.id.radiobutton_confirm_booking_payment_method_card).performClick();
        assertTrue(AppRun.idleUntil(() -> booking.confirmButton.isEnabled(), WAIT));
        booking.findViewById(R.id.button_confirm_booking).performClick();
        assertTrue("booked", AppRun.idleUntil(booking::isFinishing, WAIT));
        shadowOf(main).receiveResult(confirm, shadowOf(booking).getResultCode(), shadowOf(booking).getResultIntent());
        controller.resume();
        // The new booking's id is returned in the cb_new_id extra of the confirm screen's result.
        return shadowOf(booking).getResultIntent().getStringExtra("cb_new_id");
    }

    private static void answerCvvDialog(ConfirmBookingActivity booking, String cvv, int button) {
        // The CVV button opens the dialog; cvvInput is the activity's field for the text typed
        // into it.
        booking.cvvButton.performClick();
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        booking.cvvInput.setText(cvv);
        // The given button, positive or negative, decides whether the typed value is kept.
        dialog.getButton(button).performClick();
        assertTrue(AppRun.idleUntil(() -> !dialog.isShowing(), WAIT));
    }

    /** Waits for the screen to start another one for a result. */
    private static ShadowActivity.IntentForResult nextStartedForResult(MainActivity main) {
        // One-element array so the lambda can keep the intent it found.
        final ShadowActivity.IntentForResult[] started = {null};
        // getNextStartedActivityForResult removes the entry it returns, so the poll stops on the
        // first non-null one, which is the one returned.
        assertTrue("payment screen started", AppRun.idleUntil(
                () -> (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null, WAIT));
        return started[0];
    }

    /** Pulls the list down with the finger, as to refresh it. */
    private static void pullDown(View view) {
        // One base time t; each event's time grows with its position, as a real drag would.
        long t = SystemClock.uptimeMillis();
        float x = 50;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Moves from y 40 to 400 in steps of 40, ten move events, then lifts at y 400 at t + 500.
        for (int y = 40; y <= 400; y += 40) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 400, 0));
    }

    /** Adds a card for the logged-in passenger as another device of his would. */
    private void addCardOnServer(String number) throws Exception {
        // The same card fields, expiry and holder that a form would submit, sent as JSON.
        JSONObject card = new JSONObject().put("number", number).put("expiry_month", 10).put("expiry_year", 2039)
                .put("cvv", "123").put("holder_name", "Paula Payer");
        // Posted with the passenger's token, so the card belongs to the logged-in account.
        request("POST", card.toString());
    }

    private int cardsOnServer() throws Exception {
        // Counts the cards the server holds for the passenger, whatever the app shows.
        return new JSONObject(request("GET", null)).getJSONArray("cards").length();
    }

    /** Loads a page of the server as a browser would. */
    private static String load(String url) throws Exception {
        // No token is sent: the page is fetched the way the WebView would load it.
        return read((HttpURLConnection) new URL(url).openConnection());
    }

    private String request(String method, String body) throws Exception {
        // setUp waits until an account exists, so getAccount is not null here.
        String token = UserAccountManager.getInstance(context).getAccount().getAccessToken();
        HttpURLConnection connection = (HttpURLConnection) new URL(API + "?access_token=" + token).openConnection();
        connection.setRequestMethod(method);
        // Only calls with a body (POST) write one; GET sends none.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return read(connection);
    }

    private static String read(HttpURLConnection connection) throws Exception {
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Loops until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8, the same charset the request bodies are written in.
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
