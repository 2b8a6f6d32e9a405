package utilslib;

import android.content.Context;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Regions offered for phone number input.
 */
public final class RegionUtils {

    private RegionUtils() {
    }

    /** @return the ISO region codes whose phone numbers can be parsed, sorted */
    public static List<String> getSupportedRegions(Context context) {
        // Copied into a new list so sorting leaves the library's set alone; codes sort
        // alphabetically, "AD" before "AE".
        List<String> regions = new ArrayList<String>(PhoneNumberUtil.getInstance().getSupportedRegions());
        Collections.sort(regions);
        return regions;
    }
}
