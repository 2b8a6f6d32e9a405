package com.dorsavia.passenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.androidquery.service.MarketService;
import com.cabmeapp.android.passenger.R;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;
import com.dorsavia.passenger.api.ApiClient;
import com.dorsavia.passenger.api.ApiRequest;
import com.dorsavia.passenger.api.RequestSender;
import com.dorsavia.passenger.constant.CPrefKeys;
import com.dorsavia.passenger.util.DebugLog;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.AppEvent.TYPE;
import com.dorsavia.passenger.event.ResponseEvent;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.NotificationMessage;
import com.dorsavia.passenger.model.FleetParams;
import com.dorsavia.passenger.model.UserAccount;

import de.greenrobot.event.EventBus;

import io.fabric.sdk.android.Fabric;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import utilslib.BaseApplication;
import utilslib.DeviceUtils;
import utilslib.Log2;
import utilslib.PreferencesProvider;
import utilslib.PreferencesWrapper;

/**
 * Application singleton that owns the Volley queue, the queues of API requests parked while a
 * fleet access token or a token refresh is pending, the main activity's notification queue and a
 * cached copy of the fleet parameters.
 */
public class AppController extends BaseApplication {

    static AppController appInstance;
    private FleetParams cachedFleetData;
    /**
     * Guards activeRequests, requestsAwaitingFleetToken, requestsAwaitingRefresh and the two token request
     * ids, so a request is never both sent and parked.
     */
    Object requestLock = new Object();
    /** lock guarding the access of pendingFleetData and cachedFleetData */
    private Object fleetLock = new Object();
    /** Hash map containing active requests */
    private Map<Integer, ApiRequest> activeRequests = new HashMap<Integer, ApiRequest>();
    /** list containing notifications for main activity */
    private List notificationQueue = new ArrayList();
    /** handler for the initialization */
    private Handler handler = new Handler();
    /** Initialization flag */
    AtomicBoolean initialized = new AtomicBoolean(false);
    /** preferences wrapper instance */
    private PreferencesWrapper preferences;
    /**
     * It contains the id of the request, which is used to refresh the
     * access token. Null, if there's no such request started.
     */
    volatile Integer tokenRefreshRequestId = null;
    /**
     * map containing the API requests waiting for the token refresh, id as a key,
     * and the object as value
     */
    Map<Integer, ApiRequest> requestsAwaitingRefresh = new HashMap<Integer, ApiRequest>();
    /**
     * It contains the id of the request, which is fetching
     * the fleet access token. Null, if there's no such request started.
     */
    volatile Integer fleetTokenRequestId = null;
    /** map containing the API requests waiting for the fleet access token, id as a key,
     * and the object as value
     */
    Map<Integer, ApiRequest> requestsAwaitingFleetToken = new HashMap<Integer, ApiRequest>();
    /**
     * Kept volatile so readers on any thread see the latest value without taking a lock.
     */
    private static volatile long sessionStartTime = 0;
    /** The pending Intent */
    Intent pendingIntent = null;
    /** The pending deep link */
    private String pendingDeepLink = null;
    /** The activity in the foreground, or null */
    private Activity currentActivity = null;
    /** Id of the booking the main activity tracks, or null */
    private volatile String trackedBookingId = null;
    private RequestQueue requestQueue;
    /**
     * Set from the event bus when the fleet data is updated, and only moved into cachedFleetData
     * on the next getFleetData call, so callers keep one consistent snapshot between calls.
     */
    private FleetParams pendingFleetData;
    /**
     * A copy of the last notification message added to the message queue. This
     * is used to avoid situations where a duplicate notification is shown to
     * the user.
     */
    private NotificationMessage lastNotification;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before anything else so code started from the steps below can already reach
        // the instance through getInstance.
        appInstance = this;
        Log2.setTag("DORSAVIA");

        try {

            /*
             * initialize Fabric
             */

            boolean disableReporting = false;
            // Reporting is off for debug builds, except that any package whose name contains
            // ".staging" keeps it on even when built for debug.
            boolean isDebugBuild = DebugLog.isDebugBuild();
            String pkgName = getPackageName();

            // reporting stays enabled for staging builds
            if ((pkgName == null) || !pkgName.contains(".staging")) {
                disableReporting = isDebugBuild;
            }

            Log2.debug("[APP CONTROLLER] Fabric/Crashlytics disabled == " + disableReporting);

            Crashlytics crashlyticsKit = new Crashlytics.Builder()
            		                                    .core(new CrashlyticsCore.Builder().disabled(disableReporting).build())
            		                                    .build(); 
            
            // A failure anywhere in the Fabric setup is caught below, so the app still starts
            // without crash reporting.
            Fabric.with(new Fabric.Builder(this)
                    .kits(crashlyticsKit)
                    .debuggable(false)
                    .build());
            
            Answers.getInstance().logEvent("app started"); 

        } catch(Exception ex) {
        	Log2.debug("[APP CONTROLLER] Initializing Crashlytics failed", ex);
        }

        /* initialize fonts */
        try {

            CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                            .setDefaultFontPath("fonts/OpenSans-Light.ttf")
                            .setFontAttrId(R.attr.fontPath)
                            .build()
            );

        } catch (Exception e) {
            Log2.error("font initialization failed");
            DebugLog.logException(e, "font initialization failed");
        }

        // The rest of the setup runs 500 ms later on the handler, so onCreate returns without
        // waiting for it.
        scheduleInitialization();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized AppController getInstance() {
        return appInstance;
    }

    public boolean isInitialized() {
        return initialized.get();
    }

    private void scheduleInitialization() {
        if (initialized.get()) {
            // The initialized flag is set elsewhere; once it is true, a second scheduling attempt
            // fails here instead of running the setup twice.
            throw new IllegalStateException("initialization should be done only once");
        }

        getHandler().postDelayed(new InitRunnable(this), 500);
    }

    /** Returns an Handler to post runnables to the UI thread */
    public Handler getHandler() {
        return handler;
    }

    /**
     * Enqueues a notification message for the main activity. If the new notification
     * matches the last one added to the queue, it will not be added unless the
     * queue is empty.
     */
    public void enqueueNotification(final NotificationMessage notification) {
        if (notification == null) {
            return;
        }

        synchronized (notificationQueue) {
            // A notification equal to the previous one is dropped, unless the queue has been
            // emptied since, so a repeat can still be shown after the first was read. The event
            // below is posted even when the notification is dropped.
            if (!notification.sameAs(lastNotification) || notificationQueue.size() == 0) {
                notificationQueue.add(notification);
            }

            // Updated even when the add was skipped, so a run of equal notifications keeps only
            // the first one queued.
            lastNotification = notification;
        }

        EventBus.getDefault().post(new AppEvent(TYPE.NOTIFICATION_MESSAGE_AVAILABLE));
    }

    /** Indicates if the notification queue has messages for the main activity */
    public boolean hasNotifications() {
        // Read without the queue lock, so the answer can be stale by the time pollNotification
        // runs.
        return notificationQueue.size() > 0;
    }

    /**
     * Polls a notification message from the queue. The message is removed from
     * the queue.
     *
     * @return a NotificationMessage containing a notification message or null of the
     *         queue is empty.
     */
    public NotificationMessage pollNotification() {
        NotificationMessage retval = null;

        synchronized (notificationQueue) {

            if (notificationQueue.size() > 0) {
                retval = (NotificationMessage) notificationQueue.remove(0);
                if (notificationQueue.isEmpty()) {
                    // Clearing this once the queue drains lets the same message be queued again
                    // later.
                    lastNotification = null;
                }
            }

        }

        return retval;
    }

    /**
     * @return the requestQueue
     */
    public RequestQueue getRequestQueue() {
        // Locks the shared instance so two threads cannot each create a Volley queue. If
        // appInstance is still null, this throws.
        synchronized (appInstance) {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(
                        getApplicationContext());
            }
        }

        return requestQueue;
    }

    /**
     * Sends the request, or queues it while a fleet access token or a token
     * refresh is pending.
     */
    public void addToRequestQueue(ApiRequest request) {
        boolean skip = false;
        if (request == null || request.type == null) {
            Log2.error("[APP CONTROLLER] invalid parameter");
            return;
        }
        synchronized (requestLock) {
            // Only requests to our own API are ever parked. All other requests skip this block and
            // are sent right away.
            if (request.type.isOurApi()) {
                skip = true;
                if (request.type.acceptsFleetAccessToken()) {
                    // Another request is already fetching the fleet token, so this one waits in
                    // requestsAwaitingFleetToken instead of starting a second fetch.
                    if (fleetTokenRequestId != null) {
                        Log2.debug("[APP CONTROLLER] fleet access token retrieval in progress");
                        requestsAwaitingFleetToken.put(request.id, request);
                    } else {
                    	PreferencesWrapper prefs = getPreferences();
                        String token = prefs.getString(CPrefKeys.FLEET_ACCESS_TOKEN.getKeyStr(), null);
                        if (TextUtils.isEmpty(token)) {
                            Log2.debug("[APP CONTROLLER] fleet access token missing, requesting a new");
                            // Parked before the fetch starts, so the token response handler finds
                            // it when it retries the waiting requests.
                            requestsAwaitingFleetToken.put(request.id, request);
                            fetchFleetAccessToken(null);
                        } else {
                            // Requests that accept a fleet token get the stored one added as the
                            // access_token parameter.
                            request.params.put("access_token", token);
                            skip = false;
                        }
                    }
                } else {
                    // While a user token refresh is running, our own API calls wait in
                    // requestsAwaitingRefresh instead of going out with a token that is about to
                    // be replaced.
                    if (tokenRefreshRequestId != null) {
                        Log2.info("[APP CONTROLLER] request "+request.id+" queued, waiting for pending refresh request to finish");
                        requestsAwaitingRefresh.put(request.id, request);
                    } else {
                    	skip = false;
                    }
                }
            }
            if (!skip) {
                try {
                	Request r= RequestSender.buildRequest(request);
                	getRequestQueue().add(r);
                    // Recorded as active so a failed response can look the request up again and
                    // re-queue it. On an encoding failure it is logged and dropped without being
                    // recorded.
                    activeRequests.put(request.id, request);
                } catch (UnsupportedEncodingException e) {
                    Log2.error("failed in building a volley request");
                    DebugLog.logException(e, "failed in building a volley request");
                    Log2.debug("[APP CONTROLLER] addToRequestQueue exception : ", e);
                }
            }
        } // sync
    } // addToRequestQueue

    public void removeActiveRequest(int id) {
        synchronized (requestLock) {
            activeRequests.remove(id);
        }
    }

    /**
     * Runs for every response event, success or failure, so a request stops being active once a
     * response arrives.
     */
    public void onEvent(ResponseEvent e) {
        removeActiveRequest(e.requestId);
    }

    /**
     * @return true when the failed request of the event was parked until the new token arrives
     */
    public boolean fetchFleetAccessToken(ResponseEvent response) {
        Log2.debug("Procedure for getting fleet access token started");
        synchronized (requestLock) {
            FleetParams fleetInfo = FleetManager.getInstance(this).getFleetParams();
            FleetAccessTokenHandler tokenHandler = new FleetAccessTokenHandler(this);
            AuthCodeResponseHandler authCodeHandler = new AuthCodeResponseHandler(
                    this,
                    fleetInfo,
                    tokenHandler);
            // A fetch already running serves this request too.
            // A null id means the fetch could not be started. In that case the failed request
            // stays in activeRequests and is not re-queued.
            if (fleetTokenRequestId == null)
                fleetTokenRequestId = ApiClient.requestFleetAccessToken(fleetInfo, authCodeHandler);
            ApiRequest request = null;
            if (response != null)
                request = activeRequests.get(response.requestId);
            if (fleetTokenRequestId != null && request != null) {
                Log2.debug("re-queuing the failed request with id "+response.requestId);
                requestsAwaitingFleetToken.put(response.requestId, request);
                activeRequests.remove(response.requestId);
                return true;
            }
            return false;
        }
    }

    /**
     * @return true when the failed request of the event was parked until the refresh is done
     */
    public boolean refreshUserAccessToken(ResponseEvent event) {
        synchronized (requestLock) {
            ApiRequest request = null;
            if (event != null)
                request = activeRequests.get(event.requestId);
            if (request != null) {
                Log2.info("access token is expired, refreshing...");
                RefreshTokenResponseHandler refreshHandler = new RefreshTokenResponseHandler(this);

                UserAccount account = UserAccountManager.getInstance(this).getAccount();
                // A null account throws here.
                String accessToken = account.getAccessToken();

                // A refresh already running serves this request too.
                if (tokenRefreshRequestId == null) {
                    tokenRefreshRequestId = ApiClient.refreshAccessToken(
                            FleetManager.getInstance(this).getFleetParams(),
                            accessToken,
                            refreshHandler);
                }
                // Only when the refresh has started does the failed request move from active to
                // awaiting refresh. Otherwise it stays active and is not retried.
                if (null != tokenRefreshRequestId) {
                    Log2.debug("re-queuing the failed request with id "+event.requestId);
                    requestsAwaitingRefresh.put(event.requestId, request);
                    // remove from the failed set
                    activeRequests.remove(event.requestId);
                    return true;
                }
            } else {
                // A null event also lands here and then throws when event.requestId is read.
                Log2.error("request "+event.requestId+" lost from the mPendingRequest queue.");
            }
            return false;
        } // sync
    }

    /** Stores the pending intent. */
    public void setPendingIntent(Intent intent) {
        synchronized(this) {
            pendingIntent = intent;
        }
    }

    /** Keeps the activity in the foreground. */
    public void setCurrentActivity(Activity activity) {
        synchronized(this) {
            currentActivity = activity;
        }
    }

    public Activity getCurrentActivity() {
        synchronized(this) {
            return currentActivity;
        }
    }

    /** Keeps the id of the booking the main activity tracks; null when none. */
    public void setTrackedBookingId(String bookingId) {
        trackedBookingId = bookingId;
    }

    public String getTrackedBookingId() {
        return trackedBookingId;
    }

    /**
     * This returns the default preferences handler, initializing it if necessary.
     */
    public PreferencesWrapper getPreferences() {
        synchronized (this) {
            if (preferences == null) {
            	// Created lazily under the instance lock, so every caller shares one wrapper.
            	preferences = new PreferencesWrapper(this, PreferencesProvider.getInstance(this), "k");
            }
        }

        return preferences;
    }

    /** Set the pending deep link */
    public void setPendingDeepLink(String deepLink) {
        synchronized(this) {
            pendingDeepLink = deepLink;
        }
    }

    /** Returns the pending deep link */
    public String getPendingDeepLink() {
        // Read without the lock that the setter takes.
        return pendingDeepLink;
    }

    /**
     * This method monitors event bus and stores updated fleet data.
     */
    public void onEventMainThread(AppEvent e) {
        Log2.debug("Received AppEvent: " + e.type);
        if (e.type == TYPE.FLEET_SETTINGS_UPDATED) {

            synchronized (fleetLock) {
                // Only stages the update. The cached copy is swapped in on the next getFleetData
                // call.
                pendingFleetData = FleetManager.getInstance(this).getFleetParams();
            }
        }
    }

    public FleetParams getFleetData() {
        FleetParams data = null;

        synchronized (fleetLock) {
            // The first call loads from FleetManager. Later calls return the cache, switching to
            // staged data only once.
            if (cachedFleetData == null) {
                cachedFleetData = FleetManager.getInstance(this).getFleetParams();
            } else if (pendingFleetData != null) {
                cachedFleetData = pendingFleetData;
                pendingFleetData = null;
            }
            data = cachedFleetData;
        }

        return data;
    }

    public String getLocalizedString(int resourceId) {
        String retval = null;
        FleetParams fleetData = getFleetData();

        if (fleetData != null) {
            Locale locale = Locale.getDefault();
            // A device language that is empty falls back to "en". The resource entry name is the
            // key looked up in the fleet's strings.
            String language = locale.getLanguage().toLowerCase();
            String country = DeviceUtils.getCountryCode();

            if (TextUtils.isEmpty(language)) {
                Log2.info("wasn't able to get language code from the default locale, falling back to 'en'");
                language = "en";
            }

            retval = fleetData.resolveMobileString(
                    language,
                    country,
                    getResources().getResourceEntryName(resourceId));
        }

        if (retval == null) {
            // When there is no fleet data or no fleet-specific text, the app's bundled string
            // resource is used.
            retval = getString(resourceId);
        }

        return retval;
    }

    /**
     * <font color="red">WORKAROUND</font>
     * 
     * If the logged-in flag is missing it gets written. When committing fails,
     * the preferences are reset and the write is retried.
     */
    final void ensureLoggedInFlag() {
        boolean isLoggedInFlagMissing;
        int maxRetries = 5;
        int currentTry = 0;

        PreferencesWrapper prefs = getPreferences();
        isLoggedInFlagMissing = !prefs.contains(CPrefKeys.ACTIVE_USER_IS_LOGGED_IN.getKeyStr());

        if (isLoggedInFlagMissing) {
            boolean prefsOk = true;

            // Runs at least once and at most five times. Each failed commit resets the preference
            // provider before the next try.
            do {
                try {
                    prefs.edit().putBoolean(CPrefKeys.ACTIVE_USER_IS_LOGGED_IN.getKeyStr(), false).commit();
                    prefsOk = true;
                } catch (Exception e) {
                    Log2.warn("applying workaround needed");
                    DebugLog.logException(e, "applying workaround needed");
                    prefsOk = false;

                    // applying workaround
                    PreferencesProvider.getInstance(this).reset();
                }
            } while ((++currentTry < maxRetries) && !prefsOk);

            // After five failures the flag stays missing and the failure is only logged.
            if (!prefsOk) {
                Log2.error("failed in executing workaround");
            }
        }
    }

    public void checkForVersionUpdate(Activity activity) {
    	PreferencesWrapper prefs = getPreferences();

        long lastCheckTime = prefs.getLong(CPrefKeys.LAST_VERSION_CHECK_TIMESTAMP.getKeyStr(), 0);
        long currentTime = System.currentTimeMillis();

        // do the version check if 24 hours have passed
        if ((currentTime - lastCheckTime) > TimeUnit.HOURS.toMillis(24)) {

            // The timestamp is saved before the check, so a check that throws is still not retried
            // for another 24 hours.
            prefs.edit().putLong(CPrefKeys.LAST_VERSION_CHECK_TIMESTAMP.getKeyStr(), currentTime).commit();

            try {
                MarketService marketService = new MarketService(activity);
                marketService.locale(Locale.getDefault().toString());
                // Level 0 is passed straight to MarketService for the check.
                marketService.level(0).checkVersion();
            } catch(Exception e) {
                Log2.error("Version check failed");
                DebugLog.logException(e, "Version check failed");
            }
        } else {
            Log2.debug("Last app version check done within 24h");
        }
    }

}
