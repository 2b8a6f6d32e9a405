package com.dorsavia.passenger.store;

import android.content.Context;

import com.dorsavia.passenger.util.DebugLog;
import com.dorsavia.passenger.model.CardModel;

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
 * Encrypted persistent store for credit cards.
 */
public class CreditCardStore
{
    /**
     * Main DB.
     */
    private DB db;

    /**
     * Lock of db and map, which resetWithSecret replaces.
     */
    private final Object lock = new Object();

    /**
     * File name.
     */
    private static final String DB_FILE_NAME = "e";

    /**
     * Map name.
     */
    private static final String DB_MAP_NAME = "a";

    /**
     * A store space, cannot be null at any point in time.
     */
    private BTreeMap map;

    /**
     * Application context.
     */
    Context context = null;

    /**
     * Singleton instance.
     */
    private static volatile CreditCardStore instance = null;

    /**
     * Singleton constructor.
     */
    private CreditCardStore(Context context, String secret)
    {
        // The application context is kept so that this singleton does not hold on to an activity.
        this.context = context.getApplicationContext();

        // The store opens its encrypted database at construction, so a wrong secret is handled
        // here by recreating the file.
        openDatabase(secret);
    }

    /**
     * Lazy initialization.
     */
    public static CreditCardStore getInstance(Context context, String secret)
    {
        // lazy initialization
        if (instance == null)
        {
            // Double-checked locking; the volatile instance makes the second check see a fully
            // constructed store. A secret passed after the first call is ignored.
            synchronized (CreditCardStore.class)
            {
                if (instance == null)
                {
                    instance = new CreditCardStore(context, secret);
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
        File dbFile;

        dbFile = getStorageFile();

        // attempt to open the database
        try
        {
            // A different secret or a damaged file throws here. That leads to deletion and an
            // empty database, so all stored cards are lost.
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
            Log2.error("app files corrupted or user changed, cannot use previous db with current secret, trying db file deletion...");
            DebugLog.logException(e, "app files corrupted or user changed, cannot use previous db with current secret, trying db file deletion...");

            db = null;
        }

        // We weren't able to open the db and we have to recreate it (be careful here!).
        if (db == null)
        {
            // remove the unusable file
            dbFile.delete();

            // Any failure here is not caught and propagates out of the constructor or the reset.
            db = DBMaker.newFileDB(getStorageFile())
                    .encryptionEnable(secret)       // enable encryption
                    .checksumEnable()               // enable checksums
                    .snapshotEnable()               // enable snapshots
                    .closeOnJvmShutdown()           // close on jvm shutdown
                    .cacheLRUEnable()               // use LRU cache
                    .make();

            Log2.warn("new empty db created successfully");
        }

        // Stores the cards under the key DB_MAP_NAME, which is also used as the directory name.
        map = db.getTreeMap(DB_MAP_NAME);
    }

    /**
     * Retrieves file used for database storage.
     */
    private File getStorageFile()
    {
        File dbDirectory;
        File dbFile;

        // credit card db access (don't use external files directory, use internal one)
        dbDirectory = context.getDir(DB_MAP_NAME, Context.MODE_PRIVATE);
        // A plain file where the directory should be cannot be fixed here, so it throws instead of
        // deleting.
        if (dbDirectory.exists() && dbDirectory.isFile())
        {
            // should never happen
            Log2.error("invalid state, cannot recover");
            // Callers of getStorageFile, including the constructor, get this unchecked exception.
            throw new IllegalStateException("Internal file structure corrupted.");
        }
        else if (!dbDirectory.exists() && !dbDirectory.mkdirs())
        {
            // should never happen
            Log2.error("cannot create a directory, cannot recover");
            throw new IllegalStateException("Cannot create directory.");
        }

        // our db file
        dbFile = new File(dbDirectory, DB_FILE_NAME);

        // return file for storage
        return dbFile;
    }

    /**
     * Saves credit card into storage. In case of an entry with matching record in the database,
     * the record will be updated.
     */
    public boolean saveCard(JSONObject cardJson)
    {
        boolean ok = false;

        // no-op
        if (cardJson == null)
        {
            Log2.error("invalid parameter");
            return false;
        }

        // get card id
        String id = CardModel.getIdFromJson(cardJson);

        // invalid card
        if (id == null)
        {
            Log2.debug("invalid json");
            return false;
        }

        // Exceptions from parsing or storing make the method return false instead of throwing.
        try
        {
            // exclusive access to db
            synchronized (lock)
            {
                // existing item
                CardModel card = getCard(id);
                if (card != null)
                {
                    // An existing card is merged with the new JSON, so fields missing from the
                    // JSON keep their stored values.
                    ok = card.updateFromJson(cardJson) && storeCard(card);
                }
                else
                {
                    // we create a new object
                    card = CardModel.fromJson(cardJson);
                    ok = card != null && storeCard(card);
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
     * Stores credit card in the store.
     */
    private boolean storeCard(CardModel card)
    {
        boolean ok = false;

        try
        {
            // exclusive access to db
            synchronized (lock)
            {
                // add the card id to the database or replace current one
                map.remove(card.getId());
                map.put(card.getId(), card.toJson().toString());

                // Each change is committed at once, so a single card write is persisted or rolled
                // back as a whole.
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
     * Returns credit card from storage or null.
     */
    public CardModel getCard(String id)
    {
        String json = null;

        // exclusive access to db
        synchronized (lock)
        {
            // gets values
            json = (String) map.get(id);
        }

        // card not found
        if (json == null)
        {
            Log2.warn("creditCard not found with id " + id);
            return null;
        }

        // de-serialize card from json
        CardModel card = null;
        // Stored JSON that cannot be parsed is logged and gives null, the same result as a missing
        // card.
        try
        {
            JSONObject cardJson = new JSONObject(json);
            card = CardModel.fromJson(cardJson);
        }
        catch (JSONException e)
        {
            String msg = "failed in de-serialization";

            Log2.error(msg);
            DebugLog.logException(e, msg);
        }

        return card;
    }

    /**
     * Returns credit card marked as the default on the storage, the first stored card if none is marked,
     * or null if the storage is empty.
     */
    public CardModel getDefaultCard()
    {
        // exclusive access to db
        synchronized (lock)
        {
            // empty storage
            if (map == null || map.isEmpty())
            {
                return null;
            }

            // key of the first stored card, used as a fallback
            String key = (String) map.firstKey();

            // get all cards
            List cards = getAllCards();

            // find default card and return it
            for (Object cardObject : cards)
            {
                CardModel card = (CardModel) cardObject;
                if (card.isDefault())
                {
                    return card;
                }
            }

            // no card marked as default, use the first stored one
            return getCard(key);
        }
    }

    /**
     * Marks provided card as default card.
     */
    public boolean setDefaultCard(String id)
    {
        // exclusive access to db
        synchronized (lock)
        {
            // empty storage
            if (map == null || map.isEmpty())
            {
                return false;
            }

            // an id that is not stored leaves the current default as it is
            if (getCard(id) == null)
            {
                return false;
            }

            // remove default flag from the current default card and save it
            CardModel defaultCard = getDefaultCard();
            if (defaultCard == null)
            {
                return false;
            }
            defaultCard.setDefault(false);
            if (!storeCard(defaultCard))
            {
                return false;
            }

            // set default flag on the new default card and save it
            defaultCard = getCard(id);
            if (defaultCard == null)
            {
                return false;
            }
            defaultCard.setDefault(true);
            if (!storeCard(defaultCard))
            {
                return false;
            }

            return true;
        }
    }

    /**
     * Returns list to all cards available on the storage.
     */
    public List getAllCards()
    {
        List list = new ArrayList();

        Collection collection = null;

        // exclusive access to db
        synchronized (lock)
        {
            // Only getting the values view is locked; it is iterated outside the lock.
            collection = map.values();
        }

        // check for error
        if (collection == null)
        {
            return list;
        }

        // transform collection of serialized items to a list of untyped credit card objects
        for (Object card : collection)
        {
            CardModel creditCard = null;
            try
            {
                // de-serialize card
                JSONObject cardJson = new JSONObject(card.toString());
                creditCard = CardModel.fromJson(cardJson);
            }
            catch (JSONException e)
            {
                String errorMsg = "wasn't able to restore persisted credit card from the json";

                // json is the important part
                Log2.error(errorMsg);
                DebugLog.logException(e, errorMsg);
            }

            // serialized credit card corrupted maybe?
            if (creditCard != null)
            {
                list.add(creditCard);
            }
        }

        // returns list
        return list;
    }

    /**
     * Removes provided card from the store.
     */
    public boolean removeCard(String id)
    {
        boolean ok = false;

        // exclusive access to db
        synchronized (lock)
        {
            // Commits only when something was removed, so a missing id returns false without
            // writing.
            if (map.remove(id) != null)
            {
                db.commit();

                ok = true;
            }

            // Checked again after the commit; a key that is still present counts as a failure.
            if (map.containsKey(id))
            {
                Log2.error("should never happen!");
                ok = false;
            }
        }

        if (!ok)
        {
            Log2.warn("failed in removing credit card with id " + id + ", possibly already removed");
        }

        return ok;
    }

    /**
     * Resets store.
     */
    public void resetWithSecret(String secret)
    {
        Log2.debug("");

        // exclusive access to db
        synchronized (lock)
        {
            // Clears the map before deleting the file; the old db is closed before the file is
            // deleted and the database reopened with the new secret.
            db.delete(DB_MAP_NAME);
            db.commit();
            db.close();

            File dbFile = getStorageFile();
            dbFile.delete();

            openDatabase(secret);

        }
    }

}
