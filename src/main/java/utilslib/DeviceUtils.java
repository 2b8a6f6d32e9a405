package utilslib;

import java.util.Locale;

/**
 * Facts about the device.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /** @return the country code of the device's default locale (e.g. "DE"), or "" if it has none */
    public static String getCountryCode() {
        // Read at each call, so a change of the default locale shows at the next call.
        return Locale.getDefault().getCountry();
    }
}
