package com.dorsavia.passenger.manager;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.maps.model.LatLng;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.ApiClient;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.CenterLocationEvent;
import com.dorsavia.passenger.model.NotificationMessage;
import com.dorsavia.passenger.model.Driver;
import com.dorsavia.passenger.model.FleetParams;
import com.dorsavia.passenger.model.VehicleType;
import com.dorsavia.passenger.store.VehicleStore;
import com.dorsavia.passenger.util.DebugLog;

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import utilslib.KeyProvider;
import utilslib.Log2;

/**
 * Holds the fleet: its parameters (bundled settings first, then the ones fetched from the
 * server), its vehicle types with the capacities derived from them, and the drivers near the map
 * centre.
 */
public class FleetManager {

    /** Bundled fleet settings, read before anything is fetched. */
    private static final String BUNDLED_SETTINGS_FILE = "fleet_settings.json";

    /**
     * Volatile, so a thread that skips the lock sees only a fully built instance.
     */
    private static volatile FleetManager instance = null;

    /** Application context. */
    final Context context;

    /** The fleet parameters; one instance, updated in place. */
    private final FleetParams settings;

    /** Set while a settings request is in flight, cleared by FleetSettingsCallback. */
    final AtomicBoolean fetchingSettings = new AtomicBoolean(false);

    /** Lock of the nearby driver data; the list below is replaced on each answer. */
    final Object nearbyDriversLock = new Object();
    /** Positions of the nearby drivers. */
    List<LatLng> nearbyDrivers = new ArrayList<LatLng>();
    /** The available driver with the smallest arrival time, or null. */
    Driver nearestDriver = null;
    long lastUpdateTime = 0;
    /** Icon of each nearby driver, keyed by its position. */
    Map driverIcons = new HashMap();

    /** Map centre used by the nearby drivers request. */
    LatLng mapCenter = null;
    final Object mapCenterLock = new Object();

    final NearbyDriversCallback nearbyDriversCallback;
    private final NearbyDriversPoller nearbyDriversPoller;

    /** Guards the vehicle types and the values derived from them. */
    final Object vehicleTypesLock = new Object();
    private final VehicleStore vehicleStore;
    /**
     * Null only until the constructor's first recomputation; 0 when no stored type accepts
     * passengers or luggage.
     */
    private Integer maxPassengers = null;
    private Integer maxLuggage = null;
    /** The vehicle types are fetched once per run, later calls use the stored ones. */
    private final AtomicBoolean vehicleTypesRequested = new AtomicBoolean(false);

    /**
     * Copy-on-write, so a listener may register while listeners are being notified; the loop sees
     * a snapshot.
     */
    private final List<FleetResultListener> listeners = new CopyOnWriteArrayList<FleetResultListener>();

    private FleetManager(Context context) {
        this.context = context.getApplicationContext();
        // Created before loadBundledSettings fills it in place.
        this.settings = FleetParams.create();
        this.nearbyDriversCallback = new NearbyDriversCallback(this);
        this.nearbyDriversPoller = new NearbyDriversPoller(this);

        // the vehicle icon downloads started by the settings read the account
        UserAccountManager.getInstance(this.context);
        loadBundledSettings();

        this.vehicleStore = VehicleStore.getInstance(this.context, KeyProvider.getKey(this.context));
        synchronized (vehicleTypesLock) {
            // Capacities are derived from the stored vehicle types, so the getters have values
            // before any fetch.
            finishVehicleTypesUpdate();
        }

        // Registered last, so events reach only a fully built instance.
        EventBus.getDefault().register(this);
    }

    public static FleetManager getInstance(Context context) {
        if (instance == null) {
            boolean created = false;
            synchronized (FleetManager.class) {
                if (instance == null) {
                    instance = new FleetManager(context);
                    created = true;
                }
            }
            // Started outside the lock and after the assignment, so only the creating call starts
            // it and getInstance already returns this instance.
            if (created) {
                // the bundled settings are refreshed from the server once the instance is reachable
                instance.fetchFleetSettings(null);
            }
        }
        return instance;
    }

    /**
     * Loads the settings shipped with the app, so the fleet parameters are usable before the
     * server answers.
     */
    private void loadBundledSettings() {
        try {
            InputStream is = context.getAssets().open(BUNDLED_SETTINGS_FILE);
            // The buffer is sized by available(). The loop reads until the buffer is full or the
            // stream ends, and only the bytes read are decoded.
            byte[] buffer = new byte[is.available()];
            int read = 0;
            while (read < buffer.length) {
                int n = is.read(buffer, read, buffer.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            is.close();

            JSONObject json = new JSONObject(new String(buffer, 0, read, "UTF-8"));
            // The file may wrap the parameters in "settings" or hold them at the top level.
            if (json.optJSONObject("settings") != null) {
                json = json.optJSONObject("settings");
            }
            settings.updateFromJson(json);
            Log2.info("[FLEETMANAGER] bundled fleet settings loaded");
        } catch (Exception e) {
            Log2.error("[FLEETMANAGER] bundled fleet settings could not be loaded", e);
            DebugLog.logException(e, "bundled fleet settings could not be loaded");
        }
    }

    /** The current fleet parameters. */
    public FleetParams getFleetParams() {
        return settings;
    }

    /**
     * Fetches the fleet settings from the server; onComplete runs when they are loaded. A fetch
     * already in flight is not started twice.
     */
    public void fetchFleetSettings(Runnable onComplete) {
        // Only one fetch runs at a time; a call made meanwhile is dropped, and its onComplete
        // never runs.
        if (fetchingSettings.compareAndSet(false, true)) {
            new FleetSettingsFetchTask(this, onComplete).execute();
        } else {
            Log2.debug("[FLEETMANAGER] fleet settings fetch already in progress");
        }
    }

    /** The listener is told about each fleet settings update. */
    public void registerListener(FleetResultListener listener) {
        // Null and duplicate listeners are ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void notifyListeners(boolean success, NotificationMessage message) {
        for (FleetResultListener listener : listeners) {
            listener.onResult(success, message);
        }
    }

    public void onEvent(AppEvent event) {
        if (event.type == AppEvent.TYPE.FLEET_SETTINGS_UPDATED) {
            notifyListeners(true, null);
        }
    }

    /** Keeps the map centre for the nearby drivers request. */
    public void onEvent(CenterLocationEvent event) {
        synchronized (mapCenterLock) {
            mapCenter = event.location;
        }
    }

    // ------------------------------------------------------------------ nearby drivers

    /** Starts polling the nearby drivers, at once. */
    public void startDriverUpdates() {
        Handler handler = AppController.getInstance().getHandler();
        // Removed first, so the poller is queued only once and a restart polls at once.
        handler.removeCallbacks(nearbyDriversPoller);
        handler.post(nearbyDriversPoller);
    }

    public void stopDriverUpdates() {
        AppController.getInstance().getHandler().removeCallbacks(nearbyDriversPoller);
    }

    /** Asks for the nearby drivers again at once, e.g. for a new map centre. */
    public void refresh() {
        startDriverUpdates();
    }

    public LatLng[] getDriverLocations() {
        synchronized (nearbyDriversLock) {
            // Copied under the lock, since an answer replaces the list.
            return nearbyDrivers.toArray(new LatLng[nearbyDrivers.size()]);
        }
    }

    public HashMap getDriverIcons() {
        synchronized (nearbyDriversLock) {
            // A copy, so callers can iterate it while the next answer replaces the icons.
            return new HashMap(driverIcons);
        }
    }

    /** Arrival time in minutes of the nearest available driver, or -1 when there is none. */
    public int getEta() {
        // Read once into a local, since an answer may replace the field between the checks.
        Driver driver = nearestDriver;
        if (driver == null || !driver.hasTimeToArriveInMinutes()) {
            return -1;
        }
        return driver.getTimeToArriveInMinutes();
    }

    // ------------------------------------------------------------------ vehicle types

    /**
     * Fetches the vehicle types the first time it is called; the result comes as
     * FLEET_VEHICLE_TYPES_UPDATED.
     */
    public void loadVehicleTypes() {
        if (vehicleTypesRequested.compareAndSet(false, true)) {
            new VehicleTypesFetchTask(this, null).execute();
        }
    }

    /** Fetches the vehicle types; the listener (or the event bus when null) gets the result. */
    void fetchVehicleTypes(FleetResultListener listener) {
        Integer requestId = ApiClient.fetchVehicleTypes(settings, new VehicleTypesCallback(this, listener));
        if (requestId == null) {
            Log2.warn("[FLEETMANAGER] vehicle types request could not be started");
            // Reset when the request could not start, so the next loadVehicleTypes tries again.
            vehicleTypesRequested.set(false);
        }
    }

    void clearVehicleTypes() {
        vehicleStore.clear();
    }

    boolean addVehicleType(JSONObject vehicleTypeJson) {
        return vehicleStore.saveVehicle(vehicleTypeJson);
    }

    /** Recomputes the largest capacities after the vehicle types changed. */
    void finishVehicleTypesUpdate() {
        int passengers = 0;
        int luggage = 0;
        // Example: types taking 4 and 7 passengers, plus one that takes no passengers but lists 8,
        // give a maximum of 7.
        for (Object item : vehicleStore.getAllVehicles()) {
            VehicleType vehicleType = (VehicleType) item;
            if (vehicleType.acceptsPassengers() && vehicleType.getMaxPassengers() > passengers) {
                passengers = vehicleType.getMaxPassengers();
            }
            if (vehicleType.acceptsLuggage() && vehicleType.getMaxLuggage() > luggage) {
                luggage = vehicleType.getMaxLuggage();
            }
        }
        maxPassengers = passengers;
        maxLuggage = luggage;
    }

    public int getVehicleTypeCount() {
        return Math.max(vehicleStore.size(), 0);
    }

    public boolean hasVehicleTypes() {
        return getVehicleTypeCount() > 0;
    }

    public boolean hasVehicleType(String id) {
        // A null id is false without a store lookup.
        return id != null && vehicleStore.hasVehicle(id);
    }

    public VehicleType getVehicleType(String id) {
        return vehicleStore.getVehicle(id);
    }

    /** The vehicle type marked as default, else the first one, else null. */
    public VehicleType getDefaultVehicleType() {
        VehicleType vehicleType = vehicleStore.getDefaultVehicle();
        if (vehicleType == null) {
            vehicleType = vehicleStore.getFirstVehicle();
        }
        return vehicleType;
    }

    public List<VehicleType> getVehicleTypes() {
        synchronized (vehicleTypesLock) {
            return new ArrayList<VehicleType>(vehicleStore.getAllVehicles());
        }
    }

    /** Largest passenger capacity over the vehicle types. */
    public Integer getMaxPassengers() {
        return maxPassengers;
    }

    /** Largest luggage capacity over the vehicle types. */
    public Integer getMaxLuggage() {
        return maxLuggage;
    }

    /** Passenger count of a booking that has none: the fleet minimum, at least one. */
    public Integer getDefaultPassengers() {
        // Example: a fleet minimum of 0 gives 1 passenger.
        return Math.max(1, settings.getMinPassengerCount());
    }

    /** Luggage count of a booking that has none: the fleet minimum. */
    public Integer getDefaultLuggage() {
        return settings.getMinLuggageCount();
    }
}
