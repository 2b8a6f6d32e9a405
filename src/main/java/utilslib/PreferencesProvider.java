package utilslib;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the app's private preference files by name, keeping them open once asked for.
 */
public final class PreferencesProvider {

    private static PreferencesProvider instance;

    private final Context context;
    private final Map<String, SharedPreferences> open = new HashMap<String, SharedPreferences>();

    private PreferencesProvider(Context context) {
        // The application context is kept, so the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    /**
     * The first caller's context decides the instance; contexts passed later are ignored.
     */
    public static synchronized PreferencesProvider getInstance(Context context) {
        if (instance == null) {
            instance = new PreferencesProvider(context);
        }
        return instance;
    }

    /** @return the private preference file with the given name */
    public synchronized SharedPreferences open(String name) {
        SharedPreferences prefs = open.get(name);
        if (prefs == null) {
            prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            open.put(name, prefs);
        }
        return prefs;
    }

    /** Forgets the open files, so that the next use opens them afresh. */
    public synchronized void reset() {
        // Only this map is cleared; the next open call fetches each file again by name.
        open.clear();
    }
}
