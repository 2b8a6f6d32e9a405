package com.dorsavia.passenger.store;

import android.content.Context;
import android.text.TextUtils;

import com.dorsavia.passenger.util.DebugLog;
import com.dorsavia.passenger.model.VehicleType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.mapdb.BTreeMap;
import org.mapdb.DB;
import org.mapdb.DBMaker;

import utilslib.Log2;

/**
 * A simple encrypted store for vehicle types.
 */
public class VehicleStore
{
    /**
     * Main DB.
     */
    private DB db;

    /**
     * A store space. Cannot be null.
     */
    private BTreeMap map;

    /**
     * Application context.
     */
    Context context = null;

    /**
     * Singleton instance.
     */
    private static volatile VehicleStore instance = null;

    /**
     * Singleton constructor.
     */
    private VehicleStore(Context context, String secret)
    {
        // Keeps the application context so that this singleton holds no activity.
        this.context = context.getApplicationContext();
        openDatabase(secret);
    }

    /**
     * Lazy initialization.
     */
    public static VehicleStore getInstance(Context context, String secret)
    {
        // lazy initialization
        if (instance == null)
        {
            // Double-checked locking on the volatile instance; the secret from the first
            // successful call decides the key.
            synchronized (VehicleStore.class)
            {
                if (instance == null)
                {
                    instance = new VehicleStore(context, secret);
                }
            }
        }

        return instance;
    }

    /**
     * Creates a valid map for this store.
     */
    private void openDatabase(String secret)
    {
        File dbDirectory;
        File dbFile;

        // vehicle type db access (don't use external files directory, use internal one)
        dbDirectory = context.getDir("a", Context.MODE_PRIVATE);
        if (dbDirectory.exists() && dbDirectory.isFile())
        {
            // should never happen
            Log2.error("invalid state, cannot recover");
            throw new IllegalStateException("Internal file structure corrupted.");
        }
        else if (!dbDirectory.exists() && !dbDirectory.mkdirs())
        {
            // should never happen
            Log2.error("cannot create a directory, cannot recover");
            throw new IllegalStateException("Cannot create directory.");
        }

        // our db file
        dbFile = new File(dbDirectory, "d");

        // attempt to open the database
        try
        {
            // A changed secret or a damaged file throws here and leads to an empty, recreated
            // store.
            db = DBMaker.newFileDB(dbFile)
                    .encryptionEnable(secret)       // enable encryption
                    .checksumEnable()               // enable checksums
                    .snapshotEnable()               // enable snapshots
                    .closeOnJvmShutdown()           // close on jvm shutdown
                    .cacheLRUEnable()               // use LRU cache
                    .make();
        }
        catch (Exception e)
        {
            Log2.error("app files corrupted, cannot use previous db with current secret, trying db file deletion...");
            DebugLog.logException(e, "app files corrupted, cannot use previous db with current secret, trying db file deletion...");

            db = null;
        }

        // We weren't able to open the db and we have to recreate it (be careful here!).
        if (db == null)
        {
            // remove the unusable file
            dbFile.delete();

            // A failure in this second attempt is not caught and propagates out of the
            // constructor.
            db = DBMaker.newFileDB(new File(dbDirectory, "d"))
                    .encryptionEnable(secret)   // enable encryption
                    .checksumEnable()           // enable checksums
                    .snapshotEnable()           // enable snapshots
                    .closeOnJvmShutdown()       // close on jvm shutdown
                    .cacheLRUEnable()           // use LRU cache
                    .make();

            Log2.warn("new empty db created successfully");
        }

        map = db.getTreeMap("a");
    }

    /**
     * Saves a vehicle type into storage. In case of an entry with matching record in the database,
     * the record will be updated.
     */
    public boolean saveVehicle(JSONObject vehicleJson)
    {
        boolean ok = false;

        // no-op
        if (vehicleJson == null)
        {
            Log2.error("invalid parameter");
            return false;
        }

        // get vehicle id
        String id = VehicleType.getIdFromJson(vehicleJson);

        // invalid vehicle
        if (id == null)
        {
            Log2.debug("invalid json");
            return false;
        }

        try
        {
            // exclusive access to db
            synchronized (db)
            {
                // existing item
                VehicleType vehicle = getVehicle(id);
                if (vehicle != null)
                {
                    ok = vehicle.updateFromJson(vehicleJson) && storeVehicle(vehicle);
                }
                else
                {
                    // we create a new object
                    vehicle = VehicleType.fromJson(vehicleJson);
                    ok = vehicle != null && storeVehicle(vehicle);
                }
            }
        }
        catch (Exception e)
        {
            Log2.error("operation failed, e = " + e.getMessage());
        }

        // operation finished
        return ok;
    }

    /**
     * Stores single vehicle type in the store.
     */
    public boolean storeVehicle(VehicleType vehicle)
    {
        boolean ok = false;

        try
        {
            // exclusive access to db
            synchronized (db)
            {
                // add vehicle type to db
                map.remove(vehicle.getId());
                map.put(vehicle.getId(), vehicle.toJson().toString());

                db.commit();
                ok = true;
            }
        }
        catch (Exception e)
        {
            Log2.error("operation failed, e = " + e.getMessage());
        }

        // operation finished
        return ok;
    }

    /**
     * Returns vehicle type from storage or null.
     */
    public VehicleType getVehicle(String id)
    {
        // A null or empty id returns null without touching the database.
        if (TextUtils.isEmpty(id))
        {
            Log2.error("invalid input");
            return null;
        }

        String json = null;

        // exclusive access to db
        synchronized (db)
        {
            // gets values
            json = (String) map.get(id);
        }

        // vehicle type not found
        if (json == null)
        {
            Log2.warn("vehicleType not found with id: " + id);
            return null;
        }

        // de-serialize vehicle
        VehicleType vehicle = null;
        try
        {
            JSONObject vehicleJson = new JSONObject(json);
            vehicle = VehicleType.fromJson(vehicleJson);
        }
        catch (JSONException e)
        {
            String msg = "failed in de-serialization";

            Log2.error(msg);
            DebugLog.logException(e, msg);
        }

        return vehicle;
    }

    /**
     * Checks only for the key and does not parse the stored JSON.
     */
    public boolean hasVehicle(String id)
    {
        // exclusive access to db
        synchronized (db)
        {
            return map.containsKey(id);
        }
    }

    /**
     * Returns the first vehicle type on the storage marked as the default, or null. The
     * {@link com.dorsavia.passenger.model.VehicleType#isDefault()} will be called on each vehicle in a list and the first
     * one matching the contract will be returned.
     */
    public VehicleType getDefaultVehicle()
    {
        // empty storage
        if (map == null || map.isEmpty())
        {
            return null;
        }

        List vehicles = getAllVehicles();

        // find default one
        for (Object objectVehicle : vehicles)
        {
            VehicleType vehicle = (VehicleType) objectVehicle;
            if (vehicle.isDefault())
            {
                return vehicle;
            }
        }

        // wasn't able to get default vehicle
        return null;
    }

    /**
     * Returns first vehicle type on the storage or null.
     *
     * @return first vehicle on storage or null.
     */
    public VehicleType getFirstVehicle()
    {
        // empty storage
        if (map == null || map.isEmpty())
        {
            return null;
        }

        return getVehicle((String) map.firstKey());
    }

    /**
     * Returns list to all vehicle type available on the storage.
     */
    public List getAllVehicles()
    {
        List list = new ArrayList();

        Collection collection = null;

        // exclusive access to db
        synchronized (db)
        {
            // Only getting the values view is locked; it is iterated afterwards outside the lock.
            collection = map.values();
        }

        // check for error
        if (collection == null)
        {
            return list;
        }

        // transform collection of serialized items to a list of untyped vehicle type objects
        for (Object vehicle : collection)
        {
            VehicleType vehicleType = null;
            try
            {
                // de-serialize vehicle
                JSONObject vehicleJson = new JSONObject(vehicle.toString());
                vehicleType = VehicleType.fromJson(vehicleJson);
            }
            catch (JSONException e)
            {
                // The raw stored value is logged with the error.
                String errorMsg = "wasn't able to restore persisted vehicle from the json: " + vehicle;

                // json is the important part
                Log2.error(errorMsg);
                DebugLog.logException(e, errorMsg);
            }

            // serialized vehicle corrupted maybe?
            if (vehicleType != null)
            {
                list.add(vehicleType);
            }
        }

        // returns list
        return list;
    }

    /**
     * Removes all vehicle types from the store.
     */
    public void clear()
    {
        Log2.debug("");

        // exclusive access to db
        synchronized (db)
        {
            // Drops the map and creates it again empty under the same name, so later calls see an
            // empty, usable map.
            db.delete("a");
            db.commit();

            map = db.getTreeMap("a");
            db.commit();

            // compact the storage
            db.compact();
        }
    }

    /**
     * Returns count of available vehicles or -1 if the storage wasn't properly initialized.
     *
     * @return number of available vehicles in this store or -1 if the storage isn't working.
     */
    public int size()
    {
        // -1 tells a store that is not working apart from an empty one, which returns 0.
        if (db == null || map == null)
        {
            // error
            return -1;
        }

        // query storage
        return map.size();
    }
}
