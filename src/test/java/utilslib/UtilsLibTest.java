/*
 * Exercises utility code: converting phone numbers to E.164 and back to display form by region,
 * checking email syntax, and storing preferences that survive a reset of the provider. Values
 * written through EncryptedPreferences under the same "k" argument read back only through that
 * class.
 */
package utilslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsLibTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void phoneNumbersParseAndFormatPerRegion() {
        // A national number with region DE gains +49 and loses its leading 0: "030 1234567"
        // becomes "+49301234567".
        String berlin = StringUtils.toE164("030 1234567", "DE", context);
        assertEquals("+49301234567", berlin);
        assertEquals("DE", StringUtils.getRegionCode(berlin));
        assertEquals("+49 30 1234567", StringUtils.formatPhoneNumber(berlin, context));

        // Too short, letters only, and empty input all give null rather than an exception.
        assertNull(StringUtils.toE164("12", "DE", context));
        assertNull(StringUtils.toE164("not a number", "GB", context));
        assertNull(StringUtils.toE164("", "GB", context));
    }

    @Test
    public void emailCheck() {
        assertTrue(StringUtils.isValidEmail("ann@example.com"));
        assertFalse(StringUtils.isValidEmail("ann@"));
        assertFalse(StringUtils.isValidEmail("ann.example.com"));
        assertFalse(StringUtils.isValidEmail(null));
    }

    @Test
    public void preferencesSurviveANewStore() {
        PreferencesWrapper prefs = new PreferencesWrapper(context, PreferencesProvider.getInstance(context), "k");
        assertFalse(prefs.contains("flag"));
        // commit returning true means all three values were written.
        assertTrue(prefs.edit().putBoolean("flag", true).putLong("when", 42L).putString("token", "abc").commit());

        // A fresh wrapper built after reset still reads the values, so they were stored, not only
        // held in the provider's memory.
        PreferencesProvider.getInstance(context).reset();
        PreferencesWrapper again = new PreferencesWrapper(context, PreferencesProvider.getInstance(context), "k");
        assertTrue(again.getBoolean("flag", false));
        assertEquals(42L, again.getLong("when", 0));
        assertEquals("abc", again.getString("token", null));

        // A second instance built with the same key and "k" argument reads the plain value back.
        EncryptedPreferences secret = new EncryptedPreferences(context, KeyProvider.getKey(context), "k");
        secret.edit().putString("booking", "B-17").commit();
        assertEquals("B-17", new EncryptedPreferences(context, KeyProvider.getKey(context), "k").getString("booking", null));
        // the value is not kept as plain text
        assertFalse("B-17".equals(again.getString("booking", null)));
    }
}
