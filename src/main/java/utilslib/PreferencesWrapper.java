package utilslib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named preference store; values survive a restart of the app.
 */
public class PreferencesWrapper {

    protected final Context context;
    private final PreferencesProvider provider;
    private final String name;

    public PreferencesWrapper(Context context, PreferencesProvider provider, String name) {
        this.context = context;
        this.provider = provider;
        this.name = name;
    }

    protected SharedPreferences prefs() {
        // Looked up through the provider at each access, so after a reset the next use reopens the
        // file.
        return provider.open(name);
    }

    /** Turns a stored string back into the value; subclasses that encode values override it. */
    protected String decode(String stored) {
        return stored;
    }

    /** Turns a value into the string that is stored; subclasses that encode values override it. */
    protected String encode(String value) {
        return value;
    }

    public String getString(String key, String defaultValue) {
        // The default is returned as given, while a stored value goes through decode, which in
        // EncryptedPreferences can return null.
        String stored = prefs().getString(key, null);
        return stored == null ? defaultValue : decode(stored);
    }

    public long getLong(String key, long defaultValue) {
        // Longs and booleans bypass encode and decode, so they are stored unencrypted even in
        // EncryptedPreferences.
        return prefs().getLong(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public boolean contains(String key) {
        return prefs().contains(key);
    }

    public Editor edit() {
        return new Editor(prefs().edit());
    }

    /** Collects changes; nothing is stored before {@link #commit()}. */
    public class Editor {

        private final SharedPreferences.Editor editor;

        Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor putString(String key, String value) {
            // A null value is passed on without encoding; SharedPreferences treats it as removing
            // the key.
            editor.putString(key, value == null ? null : encode(value));
            return this;
        }

        public Editor putLong(String key, long value) {
            editor.putLong(key, value);
            return this;
        }

        public Editor putBoolean(String key, boolean value) {
            editor.putBoolean(key, value);
            return this;
        }

        public Editor remove(String key) {
            editor.remove(key);
            return this;
        }

        /** @return whether the changes were written */
        public boolean commit() {
            // Writes before returning; false means the changes were not stored.
            return editor.commit();
        }
    }
}
