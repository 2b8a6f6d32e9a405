package utilslib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

/**
 * The app's own encryption key for {@link EncryptedPreferences}: made at random on first use and
 * kept in a private preference file.
 */
public final class KeyProvider {

    private static final String STORE = "utilslib.keys";
    private static final String KEY = "prefs_key";

    private KeyProvider() {
    }

    /** @return the key, Base64 encoded (128 bits) */
    public static synchronized String getKey(Context context) {
        SharedPreferences store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        String key = store.getString(KEY, null);
        if (key == null) {
            byte[] raw = new byte[16];
            new SecureRandom().nextBytes(raw);
            key = Base64.encodeToString(raw, Base64.NO_WRAP);
            // commit writes before returning, so the key is stored before anything is encrypted
            // with it. Without this file, earlier encrypted values can no longer be decoded.
            store.edit().putString(KEY, key).commit();
        }
        return key;
    }
}
