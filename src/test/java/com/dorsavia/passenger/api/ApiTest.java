/*
 * Runs API flows on a Robolectric device and a server prepared by AppRun, recording every
 * ResponseEvent posted on the default EventBus next to what each request's own callback receives.
 * The tests read the order of those events from a snapshot of the log. One test checks that a
 * fleet token is fetched through an auth code and then an access token before a parked settings
 * request is sent. Another checks that a 401 expired_token refusal is followed by a user token
 * refresh and a replay, and a third refetches settings with the mobile section removed. setUp
 * registers the listener and tearDown unregisters it, so each test's log starts empty.
 */
package com.dorsavia.passenger.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.AppRun;
import com.dorsavia.passenger.constant.CNetwork;
import com.dorsavia.passenger.constant.CNetwork.REQUEST_FORMAT;
import com.dorsavia.passenger.constant.CNetwork.REQUEST_TYPE;
import com.dorsavia.passenger.constant.CPrefKeys;
import com.dorsavia.passenger.event.ResponseEvent;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.FleetParams;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/**
 * The API layer against the backend stand-in: the fleet token fetched in two steps for a request
 * parked without one, and a user token refreshed for a request the server refused as expired.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    /**
     * Upper bound passed to every AppRun.idleUntil wait in these tests.
     */
    private static final long TIMEOUT_MS = 15000;

    /**
     * Set by AppRun.prepareDevice; the tests call expireAccessTokens and getFleetSettings on it to
     * change what it answers next.
     */
    private BackendServer server;
    private AppController app;
    /**
     * Fetched once in setUp; the settings test reads its name after each refetch, so it relies on
     * this same object being updated.
     */
    private FleetParams fleet;
    /** every response event posted on the event bus during the test, in order */
    private final List<ResponseEvent> posted = new ArrayList<>();
    /**
     * Shares the posted list with snapshot(); both lock on that list, so a copy is never taken in
     * the middle of an add.
     */
    private final BusListener busListener = new BusListener(posted);

    /** Subscribed on the event bus; public, as the bus calls it by reflection. */
    public static class BusListener {
        /**
         * The same list object as the outer posted field, not a copy.
         */
        final List<ResponseEvent> events;

        BusListener(List<ResponseEvent> events) {
            this.events = events;
        }

        /**
         * The greenrobot bus finds this handler by its onEvent name and ResponseEvent parameter
         * type.
         */
        public void onEvent(ResponseEvent event) {
            synchronized (events) {
                events.add(event);
            }
        }
    }

    /** Keeps every answer its request was given. */
    static class Answers extends ResponseCallback {
        /**
         * One entry per onResponse call, so the size checks count how often the request's callback
         * fired.
         */
        final List<ResponseEvent> events = new ArrayList<>();

        @Override
        protected void onResponse(ResponseEvent event) {
            events.add(event);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = AppRun.prepareDevice();
        app = AppController.getInstance();
        fleet = FleetManager.getInstance(app).getFleetParams();
        // Registered before any request is queued, so the log holds every event from the test's
        // first request on.
        EventBus.getDefault().register(busListener);
    }

    @After
    public void tearDown() {
        // Without this, listeners from earlier tests would stay on the default bus and keep
        // collecting events.
        EventBus.getDefault().unregister(busListener);
    }

    @Test
    public void requestParkedWithoutFleetTokenIsSentWithTokenFetchedInTwoSteps() {
        // as on a fresh install: no fleet token stored yet
        app.getPreferences().edit().remove(CPrefKeys.FLEET_ACCESS_TOKEN.getKeyStr()).commit();

        Answers answers = new Answers();
        ApiRequest request = new ApiRequest(REQUEST_TYPE.FAPI_SETTINGS, REQUEST_FORMAT.JSON,
                ApiClient.apiUrl(fleet, "fleet/v1/settings"), null, null, null,
                CNetwork.DEFAULT_TIMEOUT, CNetwork.DEFAULT_RETRY_COUNT, answers, null);
        // Queued while no fleet token is stored; the assertion below shows the request is held
        // back, and its params gain access_token only later.
        app.addToRequestQueue(request);
        assertFalse("sent before a fleet token was there", request.params.containsKey("access_token"));

        assertTrue("no answer to the parked request",
                AppRun.idleUntil(() -> !answers.events.isEmpty(), TIMEOUT_MS));
        ResponseEvent answer = answers.events.get(0);
        // The body text is the failure message, so a failing run shows the server's reply.
        assertFalse(answer.body.toString(), answer.hasError());
        assertNotNull(answer.body.optJSONObject("settings"));

        // auth code first, then the token for it, then the parked request with that token
        List<ResponseEvent> events = snapshot();
        // authCode is searched from 0, token only after it, and settings by request id. For
        // example, events [auth code, token, settings] give 0, 1, 2 and pass; if no auth code was
        // posted, authCode is -1 and the check fails.
        int authCode = indexOf(events, REQUEST_TYPE.FAPI_AUTH_CODE, 0);
        int token = indexOf(events, REQUEST_TYPE.FAPI_ACCESS_TOKEN, authCode + 1);
        int settings = indexOf(events, request.id);
        assertTrue("auth code " + authCode + ", token " + token + ", request " + settings,
                authCode >= 0 && token > authCode && settings > token);
        assertFalse(events.get(authCode).hasError());
        // The token from the access-token reply must equal both the value put into the parked
        // request's params and the one stored under FLEET_ACCESS_TOKEN.
        String fleetToken = events.get(token).body.optString("access_token");
        assertTrue(fleetToken.length() > 0);
        assertEquals(fleetToken, request.params.get("access_token"));
        assertEquals(fleetToken, app.getPreferences().getString(CPrefKeys.FLEET_ACCESS_TOKEN.getKeyStr(), null));
        // the request went out once, with the token: its only answer is the success
        assertEquals(1, count(events, request.id));
        assertEquals(1, answers.events.size());
    }

    @Test
    public void expiredUserTokenIsRefreshedAndWaitingRequestReplayedWithNewToken() {
        UserAccountManager users = UserAccountManager.getInstance(app);
        // nanoTime makes the address unique, so registering does not clash with accounts left from
        // earlier runs against the same server.
        String email = "api-" + System.nanoTime() + "@example.com";
        users.register("Rita", "Api", email, "+36201234567", "secret12");
        assertTrue("registration did not log in", AppRun.idleUntil(() ->
                users.getState() == UserAccountManager.STATE.LOGGED_IN
                        && email.equals(users.getAccount().getLoginId()), TIMEOUT_MS));
        String oldToken = users.getAccount().getAccessToken();

        // Expired after login, so the token just issued is refused on the next call.
        server.expireAccessTokens();
        Answers answers = new Answers();
        // The returned id is what the refusal and the replay are matched by in the bus log.
        Integer id = ApiClient.fetchBookings(fleet, users.getAccount(), answers);
        assertNotNull(id);

        assertTrue("no answer to the bookings request",
                AppRun.idleUntil(() -> !answers.events.isEmpty(), TIMEOUT_MS));
        // the callback gets only the answer of the replay, not the refusal
        assertEquals(1, answers.events.size());
        ResponseEvent answer = answers.events.get(0);
        assertFalse(answer.body.toString(), answer.hasError());
        assertNotNull(answer.body.optJSONArray("bookings"));

        String newToken = users.getAccount().getAccessToken();
        assertNotEquals(oldToken, newToken);
        List<ResponseEvent> events = snapshot();
        // indexOf by id returns the first match, which is the refusal; the replay comes later
        // under the same id.
        int refused = indexOf(events, id);
        assertEquals(401, events.get(refused).statusCode);
        assertEquals("expired_token", events.get(refused).body.optString("error"));
        // Searched only after the refusal, so a refresh that came before it does not count.
        int refresh = indexOf(events, REQUEST_TYPE.PAPI_TOKEN_REFRESH, refused + 1);
        assertTrue(refresh > refused);
        assertEquals(newToken, events.get(refresh).body.optString("access_token"));
        // the server dropped the old token when it issued the new one, so the replay's success
        // shows it carried the new token
        assertEquals(2, count(events, id));
    }

    @Test
    public void settingsWithoutMobileSectionAreLoadedAndLaterFetchesRun() throws Exception {
        // The tests mutate the JSON the server serves; remove returns the mobile value so it can
        // be put back.
        JSONObject served = server.getFleetSettings();
        Object mobile = served.remove("mobile");
        String name = served.optString("name");
        // The finally block restores name and mobile, so later tests get the full settings even
        // when an assertion fails.
        try {
            served.put("name", "Fleet without mobile");
            AppRun.refetchSettings();
            // The new name shows that settings lacking a mobile section were still loaded into the
            // same FleetParams.
            assertEquals("Fleet without mobile", fleet.getName());
            // the fetch ended, so the next one runs
            served.put("mobile", mobile);
            served.put("name", name);
            AppRun.refetchSettings();
            // The old name coming back shows the second fetch was applied.
            assertEquals(name, fleet.getName());
        } finally {
            served.put("mobile", mobile);
            served.put("name", name);
        }
    }

    /**
     * Copies under the lock, so indexOf and count walk a list that cannot change under them.
     */
    private List<ResponseEvent> snapshot() {
        synchronized (posted) {
            return new ArrayList<>(posted);
        }
    }

    /**
     * Returns the first index at or after from whose type matches, or -1; Math.max clamps a
     * negative start, so from = -1 + 1 = 0 scans the whole list.
     */
    private static int indexOf(List<ResponseEvent> events, REQUEST_TYPE type, int from) {
        for (int i = Math.max(from, 0); i < events.size(); i++) {
            if (events.get(i).type == type) {
                return i;
            }
        }
        return -1;
    }

    private static int indexOf(List<ResponseEvent> events, int requestId) {
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).requestId == requestId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts events by request id; the tests expect 1 for a request sent once and 2 for a refused
     * request that was replayed.
     */
    private static int count(List<ResponseEvent> events, int requestId) {
        int n = 0;
        for (ResponseEvent event : events) {
            if (event.requestId == requestId) {
                n++;
            }
        }
        return n;
    }
}
