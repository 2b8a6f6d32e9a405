package com.dorsavia.passenger.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.AppRun;
import com.dorsavia.passenger.constant.CommonParams;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.BookingEvent;
import com.dorsavia.passenger.event.CardEvent;
import com.dorsavia.passenger.model.Booking;
import com.dorsavia.passenger.model.CardModel;
import com.dorsavia.passenger.model.Descriptor;
import com.dorsavia.passenger.model.FleetParams;
import com.dorsavia.passenger.model.Place;
import com.dorsavia.passenger.model.UserAccount;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/**
 * The managers as the screens use them, against the backend stand-in: start-up, login, bookings
 * and cards.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagersTest {

    /** Collects the events the managers post. */
    public static class Events {
        final List<Object> received = new ArrayList<Object>();

        public void onEvent(AppEvent event) {
            add(event);
        }

        public void onEvent(BookingEvent event) {
            add(event);
        }

        public void onEvent(CardEvent event) {
            add(event);
        }

        private void add(Object event) {
            synchronized (received) {
                received.add(event);
            }
        }

        int count(Object type) {
            int count = 0;
            synchronized (received) {
                for (Object event : received) {
                    if ((event instanceof AppEvent && ((AppEvent) event).type == type)
                            || (event instanceof BookingEvent && ((BookingEvent) event).type == type)
                            || (event instanceof CardEvent && ((CardEvent) event).type == type)) {
                        count++;
                    }
                }
            }
            return count;
        }

        BookingEvent booking(BookingEvent.TYPE type, int requestId) {
            synchronized (received) {
                for (Object event : received) {
                    if (event instanceof BookingEvent && ((BookingEvent) event).type == type
                            && ((BookingEvent) event).requestId == requestId) {
                        return (BookingEvent) event;
                    }
                }
            }
            return null;
        }
    }

    private BackendServer server;
    private AppController app;
    private Events events;

    @Before
    public void startApp() throws Exception {
        server = AppRun.prepareDevice();
        app = (AppController) RuntimeEnvironment.getApplication();
        events = new Events();
        EventBus.getDefault().register(events);
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(events);
    }

    private void waitForInit() {
        assertTrue("initialization done", AppRun.idleUntil(() -> events.count(AppEvent.TYPE.INIT_DONE) > 0, 20000));
    }

    /** Registers a new passenger, who is then logged in. */
    private UserAccount newPassenger(String password) {
        waitForInit();
        final UserAccountManager accounts = UserAccountManager.getInstance(app);
        String email = "managers" + System.nanoTime() + "@example.com";
        int logins = events.count(AppEvent.TYPE.LOGIN);
        accounts.register("Erin", "Manager", email, "+3612345999", password);
        assertTrue("registered and logged in", AppRun.idleUntil(() -> events.count(AppEvent.TYPE.LOGIN) > logins, 20000));
        assertEquals(UserAccountManager.STATE.LOGGED_IN, accounts.getState());
        return accounts.getAccount();
    }

    @Test
    public void startUpEndsWithInitDoneAndFetchesTheFleetSettings() throws Exception {
        JSONObject served = server.getFleetSettings();
        int notesLength = served.optInt("max_notes_length", 256);
        served.put("max_notes_length", notesLength - 6);
        try {
            waitForInit();
            assertTrue(app.isInitialized());

            // the bundled settings are there at once, the served ones follow
            final FleetManager fleet = FleetManager.getInstance(app);
            assertEquals("http://127.0.0.1:18080/", fleet.getFleetParams().getApiUrl());
            fleet.fetchFleetSettings(null);
            assertTrue("settings fetched", AppRun.idleUntil(
                    () -> fleet.getFleetParams().getMaxNotesLength() == notesLength - 6, 20000));
            assertTrue(events.count(AppEvent.TYPE.FLEET_SETTINGS_UPDATED) > 0);
            assertTrue(app.getFleetData() == fleet.getFleetParams());
        } finally {
            served.put("max_notes_length", notesLength);
            FleetManager.getInstance(app).fetchFleetSettings(null);
            AppRun.idleUntil(() -> FleetManager.getInstance(app).getFleetParams().getMaxNotesLength() == notesLength, 20000);
        }
    }

    @Test
    public void loginLogsInAndAWrongPasswordIsReported() {
        final UserAccountManager accounts = UserAccountManager.getInstance(app);
        UserAccount account = newPassenger("secret123");
        String email = account.getLoginId();

        accounts.logout(false);
        assertEquals(UserAccountManager.STATE.LOGGED_OUT, accounts.getState());
        assertTrue(events.count(AppEvent.TYPE.LOGOUT) > 0);
        while (app.pollNotification() != null) {
            // earlier messages are not this test's
        }

        accounts.login(email, "wrong-password");
        assertTrue(AppRun.idleUntil(() -> accounts.getState() != UserAccountManager.STATE.LOGGING_IN, 20000));
        assertEquals(UserAccountManager.STATE.LOGGED_OUT, accounts.getState());
        Descriptor message = app.pollNotification();
        assertNotNull("failed login reported", message);
        assertEquals("Wrong e-mail or password", message.value);

        int logins = events.count(AppEvent.TYPE.LOGIN);
        accounts.login(email, "secret123");
        assertTrue("logged in", AppRun.idleUntil(() -> events.count(AppEvent.TYPE.LOGIN) > logins, 20000));
        assertEquals(UserAccountManager.STATE.LOGGED_IN, accounts.getState());
        assertEquals(email, accounts.getAccount().getLoginId());
    }

    @Test
    public void aSavedBookingIsStoredAndItsTrackingBringsThePhaseChange() throws Exception {
        newPassenger("secret123");
        final AnalyticsManager bookings = AnalyticsManager.getInstance(app);
        FleetParams fleetParams = FleetManager.getInstance(app).getFleetParams();
        Place pickup = Place.fromJson(new JSONObject(
                "{\"address\":\"Andrassy ut 1\",\"location\":{\"lat\":47.4979,\"lng\":19.0402}}"));
        Booking booking = Booking.create(fleetParams, pickup, null, null, CommonParams.PAYMENT_METHOD.CASH, null,
                null, 1, null, 0, Booking.PHASE.INCOMING, null, null, null, null);

        final int requestId = bookings.saveBooking(booking);
        assertTrue(requestId != -1);
        assertTrue("booking answered", AppRun.idleUntil(() -> events.booking(BookingEvent.TYPE.NEW, requestId) != null
                || events.booking(BookingEvent.TYPE.ERROR, requestId) != null, 20000));
        BookingEvent answer = events.booking(BookingEvent.TYPE.NEW, requestId);
        assertNotNull("booking accepted", answer);
        Booking stored = bookings.getBooking(answer.getBookingId());
        assertNotNull("booking stored", stored);
        assertEquals(Booking.PHASE.INCOMING, stored.getPhase());

        // the server moves the booking on within seconds; tracking brings the new phase
        bookings.trackBooking(stored);
        try {
            assertTrue("phase update", AppRun.idleUntil(() -> events.count(BookingEvent.TYPE.UPDATED) > 0, 20000));
            assertFalse(Booking.PHASE.INCOMING == bookings.getBooking(answer.getBookingId()).getPhase());
        } finally {
            bookings.stopUpdates();
        }
    }

    @Test
    public void cardsAreFetchedAndOneIsRemoved() throws Exception {
        UserAccount account = newPassenger("secret123");
        FleetParams fleetParams = FleetManager.getInstance(app).getFleetParams();
        final CreditCardManager cards = CreditCardManager.getInstance(app, account.getUserId());

        cards.createPaymentMethod(fleetParams, account, new JSONObject(
                "{\"number\":\"4111111111111111\",\"expiry_month\":12,\"expiry_year\":2030,\"cvv\":\"123\",\"holder_name\":\"Erin Manager\"}"));
        cards.fetchCards(fleetParams, account);
        assertTrue("card added and fetched", AppRun.idleUntil(
                () -> events.count(CardEvent.TYPE.NEW_OR_UPDATED) >= 2 || events.count(CardEvent.TYPE.ERROR) > 0, 20000));
        assertEquals(0, events.count(CardEvent.TYPE.ERROR));
        List<CardModel> stored = cards.getCards(account.getUserId());
        assertEquals(1, stored.size());
        assertEquals(stored.get(0).getId(), cards.getDefaultCard(account.getUserId()).getId());

        cards.deleteCard(fleetParams, account, stored.get(0).getId());
        assertTrue("card removed", AppRun.idleUntil(
                () -> events.count(CardEvent.TYPE.DELETED) > 0 || events.count(CardEvent.TYPE.ERROR) > 0, 20000));
        assertEquals(0, events.count(CardEvent.TYPE.ERROR));
        assertTrue(cards.getCards(account.getUserId()).isEmpty());

        // the server forgot it too
        cards.fetchCards(fleetParams, account);
        assertTrue(AppRun.idleUntil(() -> events.count(CardEvent.TYPE.NEW_OR_UPDATED) >= 3, 20000));
        assertTrue(cards.getCards(account.getUserId()).isEmpty());
    }
}
