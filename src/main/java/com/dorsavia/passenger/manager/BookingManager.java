package com.dorsavia.passenger.manager;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.ApiClient;
import com.dorsavia.passenger.constant.CPrefKeys;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.BookingEvent;
import com.dorsavia.passenger.model.Booking;
import com.dorsavia.passenger.model.FleetParams;
import com.dorsavia.passenger.model.UserAccount;
import com.dorsavia.passenger.util.DebugLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import utilslib.EncryptedPreferences;
import utilslib.KeyProvider;
import utilslib.Log2;
import utilslib.PreferencesWrapper;

/**
 * The passenger's bookings: the draft being prepared (kept in the encrypted preferences), the
 * bookings sent or fetched from the server (kept in the encrypted preferences too), and the one booking being tracked, which is refreshed
 * periodically. Results reach the screens as BookingEvents.
 */
public class BookingManager {

    /** Refresh period of the tracked booking. */
    static final long TRACKING_PERIOD_MS = 10000L;

    /**
     * volatile so double-checked locking never hands out a partly built instance.
     */
    private static volatile BookingManager instance = null;

    /** Application context. */
    final Context context;

    private final PreferencesWrapper preferences;

    /** Bookings by id, also the lock of the booking data. */
    private final Map<String, Booking> bookings = new HashMap<String, Booking>();

    private Booking draftBooking = null;

    /** Id of the booking refreshed periodically, or null. */
    volatile String trackedBookingId = null;

    private final BookingTrackingPoller trackingPoller;

    private BookingManager(Context context) {
        // The application context keeps the singleton from holding on to an activity.
        this.context = context.getApplicationContext();
        // Both the stored bookings and the draft live in these preferences.
        this.preferences = new EncryptedPreferences(this.context, KeyProvider.getKey(this.context), "k");
        this.trackingPoller = new BookingTrackingPoller(this);
        // The first getInstance caller's thread pays for reading and parsing the stored bookings.
        loadBookings();
    }

    public static BookingManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BookingManager.class) {
                if (instance == null) {
                    instance = new BookingManager(context);
                }
            }
        }
        return instance;
    }

    private FleetParams getFleetParams() {
        return FleetManager.getInstance(context).getFleetParams();
    }

    private UserAccount getAccount() {
        return UserAccountManager.getInstance(context).getAccount();
    }

    // ------------------------------------------------------------------ stored bookings

    /** The booking stored under id, or null. */
    public Booking getBooking(String id) {
        if (id == null) {
            return null;
        }
        synchronized (bookings) {
            return bookings.get(id);
        }
    }

    /** The stored bookings, the latest pickup first. */
    public List<Booking> getBookings() {
        List<Booking> list;
        synchronized (bookings) {
            // The copy is taken under the lock and sorted outside it, so callers get a snapshot
            // and the lock is held briefly.
            list = new ArrayList<Booking>(bookings.values());
        }
        Collections.sort(list, new BookingTimeComparator());
        return list;
    }

    /** Stores a booking under its id; false when it has none. */
    public boolean persistBooking(Booking booking) {
        // A booking without an id is refused, so nothing is stored under an empty key.
        if (booking == null || TextUtils.isEmpty(booking.getId())) {
            return false;
        }
        synchronized (bookings) {
            // This replaces any earlier booking with the same id.
            bookings.put(booking.getId(), booking);
            // The whole map is rewritten on every put. Doing it under the lock keeps the stored
            // JSON equal to the map.
            storeBookings();
        }
        return true;
    }

    /** Writes the stored bookings to the preferences, so they outlive a restart. */
    private void storeBookings() {
        JSONObject json = new JSONObject();
        try {
            // The caller must hold the bookings lock, since this iterates the map.
            for (Booking booking : bookings.values()) {
                json.put(booking.getId(), booking.toJson());
            }
            preferences.edit().putString(CPrefKeys.BOOKINGS.getKeyStr(), json.toString()).commit();
        } catch (Exception e) {
            Log2.error("[BOOKINGS] bookings could not be stored");
            DebugLog.logException(e, "bookings could not be stored");
        }
    }

    private void loadBookings() {
        String stored = preferences.getString(CPrefKeys.BOOKINGS.getKeyStr(), null);
        if (TextUtils.isEmpty(stored)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(stored);
            synchronized (bookings) {
                for (Iterator<String> ids = json.keys(); ids.hasNext(); ) {
                    Booking booking = Booking.fromJson(json.optJSONObject(ids.next()));
                    // Entries without a booking or an id are skipped. An exception stops reading,
                    // keeping the bookings already put.
                    if (booking != null && !TextUtils.isEmpty(booking.getId())) {
                        bookings.put(booking.getId(), booking);
                    }
                }
            }
        } catch (Exception e) {
            Log2.error("[BOOKINGS] stored bookings could not be read");
            DebugLog.logException(e, "stored bookings could not be read");
        }
    }

    // ------------------------------------------------------------------ draft

    /** The draft booking, read from the preferences or created; never null. */
    public Booking getDraftBooking() {
        // The draft uses this as its lock, separate from the bookings lock.
        synchronized (this) {
            if (draftBooking == null) {
                String json = preferences.getString(CPrefKeys.DRAFT_BOOKING.getKeyStr(), null);
                if (!TextUtils.isEmpty(json)) {
                    try {
                        draftBooking = Booking.fromJson(new JSONObject(json));
                    } catch (Exception e) {
                        Log2.error("[BOOKINGS] stored draft could not be read");
                        DebugLog.logException(e, "stored draft could not be read");
                    }
                }
                if (draftBooking == null) {
                    draftBooking = Booking.createDraft(context);
                }
            }
            return draftBooking;
        }
    }

    /** Keeps the draft and tells the screens with DRAFT_BOOKING_UPDATED. */
    public void saveDraft(Booking booking) {
        // It is stored before the event, so receivers calling getDraftBooking see the new draft.
        storeDraft(booking);
        EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.DRAFT_BOOKING_UPDATED));
    }

    private void storeDraft(Booking booking) {
        synchronized (this) {
            draftBooking = booking;
            // A null booking removes the stored draft, so the next getDraftBooking call after a
            // restart creates a new one.
            JSONObject json = booking != null ? booking.toJson() : null;
            if (json != null) {
                preferences.edit().putString(CPrefKeys.DRAFT_BOOKING.getKeyStr(), json.toString()).commit();
            } else {
                preferences.edit().remove(CPrefKeys.DRAFT_BOOKING.getKeyStr()).commit();
            }
        }
    }

    // ------------------------------------------------------------------ server

    /**
     * Sends a new booking. Returns the request id, or -1 when it could not be sent; the answer
     * comes as BookingEvent NEW or ERROR with that request id.
     */
    public int saveBooking(Booking booking) {
        UserAccount account = getAccount();
        if (booking == null || account == null) {
            Log2.error("[BOOKINGS] cannot send a booking without an account");
            return -1;
        }

        Integer requestId = ApiClient.createBooking(getFleetParams(), account, booking.toJson(),
                new SaveBookingCallback(this));
        // The null check avoids unboxing a null request id.
        return requestId != null ? requestId : -1;
    }

    /**
     * body must not be null.
     */
    void bookingSaved(JSONObject body, int requestId) {
        Booking booking = Booking.fromJson(body.optJSONObject("booking"));
        if (!persistBooking(booking)) {
            Log2.error("[BOOKINGS] invalid booking received");
            EventBus.getDefault().post(new BookingEvent(BookingEvent.TYPE.ERROR, null, requestId));
            return;
        }

        // the draft was sent, the next booking starts from a new one
        storeDraft(Booking.createDraft(context));

        Log2.info("[BOOKINGS] booking " + booking.getId() + " created");
        EventBus.getDefault().post(new BookingEvent(BookingEvent.TYPE.NEW,
                Collections.singleton(booking.getId()), requestId));
    }

    /** Fetches the passenger's bookings into the store; they come as BookingEvent UPDATED. */
    public void fetchBookings() {
        UserAccount account = getAccount();
        if (account == null) {
            return;
        }
        ApiClient.fetchBookings(getFleetParams(), account, new FetchBookingsCallback(this));
    }

    void bookingsFetched(JSONObject body, int requestId) {
        // Only ids of stored bookings are reported. Bookings missing from the answer stay stored,
        // so the fetch merges and never removes.
        Set<String> ids = new HashSet<String>();
        JSONArray list = body.optJSONArray("bookings");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                Booking booking = Booking.fromJson(list.optJSONObject(i));
                if (persistBooking(booking)) {
                    ids.add(booking.getId());
                }
            }
        }
        Log2.info("[BOOKINGS] " + ids.size() + " bookings fetched");
        // This is posted even when no entry was valid, with an empty set.
        EventBus.getDefault().post(new BookingEvent(BookingEvent.TYPE.UPDATED, ids, requestId));
    }

    /** Fetches one booking again; it comes as BookingEvent UPDATED or ETA_UPDATE. */
    public void refreshBooking(String bookingId) {
        UserAccount account = getAccount();
        if (bookingId == null || account == null) {
            return;
        }
        ApiClient.fetchBooking(getFleetParams(), account, bookingId, new RefreshBookingCallback(this));
    }

    void bookingRefreshed(JSONObject body, int requestId) {
        Booking booking = Booking.fromJson(body.optJSONObject("booking"));
        // An invalid answer posts no event, so a listener waiting for this request id hears
        // nothing.
        if (booking == null || TextUtils.isEmpty(booking.getId())) {
            Log2.warn("[BOOKINGS] invalid booking update received");
            return;
        }

        // This must be read before persistBooking replaces it. Otherwise the booking is compared
        // with itself and every answer becomes ETA_UPDATE.
        Booking previous = getBooking(booking.getId());
        persistBooking(booking);

        // a new phase is an update, the same phase only brings a new arrival time
        BookingEvent.TYPE type = (previous == null || previous.getPhase() != booking.getPhase())
                ? BookingEvent.TYPE.UPDATED : BookingEvent.TYPE.ETA_UPDATE;
        EventBus.getDefault().post(new BookingEvent(type, Collections.singleton(booking.getId()), requestId));
    }

    /** Tells the server that paying for the booking failed. */
    public void reportPaymentError(String bookingId, String message) {
        UserAccount account = getAccount();
        if (bookingId == null || account == null) {
            return;
        }
        Log2.warn("[BOOKINGS] payment error for booking " + bookingId + ": " + message);
        ApiClient.reportPaymentError(getFleetParams(), account, bookingId, message, null);
    }

    // ------------------------------------------------------------------ tracking

    /** Refreshes the booking periodically until stopTracking or stopUpdates. */
    public void trackBooking(Booking booking) {
        if (booking == null || TextUtils.isEmpty(booking.getId())) {
            return;
        }
        // Stored first, so getBooking finds it before the first refresh answers.
        persistBooking(booking);
        // Only one booking is tracked; this replaces any earlier one.
        trackedBookingId = booking.getId();

        Handler handler = AppController.getInstance().getHandler();
        // Removing before posting keeps a restart from leaving two polling chains. The first
        // refresh runs at once, then every 10 s.
        handler.removeCallbacks(trackingPoller);
        handler.post(trackingPoller);
    }

    public void stopTracking(String bookingId) {
        // Other ids are ignored, so stopping an older booking does not end tracking of a newer
        // one.
        if (bookingId != null && bookingId.equals(trackedBookingId)) {
            stopUpdates();
        }
    }

    /** Stops every periodic booking refresh. */
    public void stopUpdates() {
        trackedBookingId = null;
        AppController.getInstance().getHandler().removeCallbacks(trackingPoller);
    }

    /** Forgets the stored bookings, which belong to the passenger who logged out. */
    public void forgetBookings() {
        synchronized (bookings) {
            // The draft and the tracked id are left as they are.
            bookings.clear();
            storeBookings();
        }
    }
}
