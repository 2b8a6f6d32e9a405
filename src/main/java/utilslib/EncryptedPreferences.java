/*
 * Stores string values AES-encrypted in CBC mode. encode draws a fresh random 16-byte IV for each
 * value, encrypts the UTF-8 bytes and stores Base64 of the IV followed by the ciphertext; decode
 * splits that same layout apart. PreferencesWrapper applies these only to strings, so longs and
 * booleans stay plain.
 */
package utilslib;

import android.content.Context;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A named preference store whose string values are kept AES encrypted with the app's key.
 */
public class EncryptedPreferences extends PreferencesWrapper {

    private static final String CIPHER = "AES/CBC/PKCS5Padding";

    private final SecretKeySpec key;

    public EncryptedPreferences(Context context, String key, String name) {
        super(context, PreferencesProvider.getInstance(context), name);
        // The Base64 key text must decode to a valid AES key length, such as the 16 bytes
        // KeyProvider makes, or init will throw later.
        this.key = new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES");
    }

    @Override
    protected String encode(String value) {
        try {
            byte[] iv = new byte[16];
            // A fresh IV means equal values store as different text each time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] data = cipher.doFinal(value.getBytes("UTF-8"));
            byte[] out = new byte[iv.length + data.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(data, 0, out, iv.length, data.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException("cannot encrypt preference", e);
        }
    }

    /** @return the plain value, or null if the stored text cannot be decrypted with this key */
    @Override
    protected String decode(String stored) {
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
            // A stored text shorter than 16 bytes makes IvParameterSpec throw
            // IllegalArgumentException, which is caught below.
            return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
        } catch (GeneralSecurityException | IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            Log2.warn("cannot decrypt preference: " + e.getMessage());
            // getString then returns this null, not its defaultValue, since the default applies
            // only when nothing is stored.
            return null;
        }
    }
}
