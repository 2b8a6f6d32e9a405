package com.dorsavia.passenger.store;

import android.content.Context;
import android.text.TextUtils;

import com.dorsavia.passenger.util.DebugLog;
import com.dorsavia.passenger.model.Booking;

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
 * A simple encrypted store for the passenger's bookings.
 */
public class BookingStore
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
    private static volatile BookingStore instance = null;

    /**
     * Singleton constructor.
     */
    private BookingStore(Context context, String secret)
    {
        this.context = context.getApplicationContext();
        openDatabase(secret);
    }

    /**
     * Lazy initialization.
     */
    public static BookingStore getInstance(Context context, String secret)
    {
        // lazy initialization
        if (instance == null)
        {
            synchronized (BookingStore.class)
            {
                if (instance == null)
                {
                    instance = new BookingStore(context, secret);
                }
            }
        }

        return instance;
    }

    /**
     * Opens the internal database using provided secret or creates a new one if it cannot be opened.
     */
    private void openDatabase(String secret)
    {
        File dbDirectory;
        File dbFile;

        // booking db access (don't use external files directory, use internal one)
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
        dbFile = new File(dbDirectory, "b");

        // attempt to open the database
        try
        {
            db = DBMaker.newFileDB(dbFile)
                    .encryptionEnable(secret)       // enable encryption
                    .checksumEnable()               // enable checksums
                    .closeOnJvmShutdown()           // close on jvm shutdown
                    .make();
        }
        catch (Exception e)
        {
            Log2.error("app files corrupted, cannot use previous db with current secret, trying db file deletion...");
            DebugLog.logException(e, "app files corrupted, cannot use previous db with current secret, trying db file deletion...");

            db = null;
        }

        // We weren't able to open the db and we have to recreate it.
        if (db == null)
        {
            // remove the unusable file
            dbFile.delete();

            db = DBMaker.newFileDB(new File(dbDirectory, "b"))
                    .encryptionEnable(secret)   // enable encryption
                    .checksumEnable()           // enable checksums
                    .closeOnJvmShutdown()       // close on jvm shutdown
                    .make();

            Log2.warn("new empty db created successfully");
        }

        map = db.getTreeMap("b");
    }

    /**
     * Stores a booking under its id, replacing a stored one.
     */
    public boolean saveBooking(Booking booking)
    {
        boolean ok = false;

        if (booking == null || TextUtils.isEmpty(booking.getId()))
        {
            Log2.error("invalid parameter");
            return false;
        }

        try
        {
            // exclusive access to db
            synchronized (db)
            {
                map.put(booking.getId(), booking.toJson().toString());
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
     * Returns the booking from storage or null.
     */
    public Booking getBooking(String id)
    {
        if (TextUtils.isEmpty(id))
        {
            return null;
        }

        String json = null;

        // exclusive access to db
        synchronized (db)
        {
            json = (String) map.get(id);
        }

        // booking not found
        if (json == null)
        {
            return null;
        }

        return parse(json);
    }

    /**
     * Returns a list of all bookings available on the storage.
     */
    public List<Booking> getAllBookings()
    {
        List<Booking> list = new ArrayList<Booking>();
        Collection collection = null;

        // exclusive access to db
        synchronized (db)
        {
            collection = new ArrayList(map.values());
        }

        for (Object json : collection)
        {
            Booking booking = parse(json.toString());
            if (booking != null)
            {
                list.add(booking);
            }
        }

        return list;
    }

    private Booking parse(String json)
    {
        try
        {
            return Booking.fromJson(new JSONObject(json));
        }
        catch (JSONException e)
        {
            String msg = "wasn't able to restore persisted booking from the json";

            Log2.error(msg);
            DebugLog.logException(e, msg);
            return null;
        }
    }
}
