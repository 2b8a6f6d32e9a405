package utilslib;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Patterns;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Text helpers: phone numbers (libphonenumber), e-mail addresses and durations.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** @return the country calling codes of all supported regions, e.g. "+49", without repeats, sorted by number */
    public static ArrayList<String> getCountryCodes(Context context) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        ArrayList<Integer> codes = new ArrayList<Integer>();
        for (String region : util.getSupportedRegions()) {
            int code = util.getCountryCodeForRegion(region);
            // Several regions share one calling code, such as the US and Canada with 1, so each
            // code is kept once.
            if (!codes.contains(code)) {
                codes.add(code);
            }
        }
        // Sorted as numbers before the "+" is added, so "+7" comes before "+44".
        Collections.sort(codes);
        ArrayList<String> result = new ArrayList<String>();
        for (Integer code : codes) {
            result.add("+" + code);
        }
        return result;
    }

    /** @return a readable duration such as "1 h 2 min 3.456 s" or "250 ms" */
    public static String formatDuration(long ms) {
        // Values under one second, negative ones included, are printed as plain milliseconds.
        if (ms < DateUtils.SECOND_IN_MILLIS) {
            return ms + " ms";
        }
        long hours = ms / DateUtils.HOUR_IN_MILLIS;
        // For 3723456 ms: 1 h, 62 % 60 = 2 min, 3723 % 60 = 3 s and 456 ms, giving "1 h 2 min
        // 3.456 s".
        long minutes = (ms / DateUtils.MINUTE_IN_MILLIS) % 60;
        long seconds = (ms / DateUtils.SECOND_IN_MILLIS) % 60;
        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours).append(" h ");
        }
        // Minutes are shown whenever hours are, so 3600500 ms gives "1 h 0 min 0.500 s".
        if (hours > 0 || minutes > 0) {
            sb.append(minutes).append(" min ");
        }
        sb.append(seconds).append('.').append(String.format("%03d", ms % DateUtils.SECOND_IN_MILLIS)).append(" s");
        return sb.toString();
    }

    /**
     * @param number the number as typed
     * @param region the ISO region the number is dialled from
     * @return the number in E.164 form, or null if it is empty or not a valid number
     */
    public static String toE164(String number, String region, Context context) {
        PhoneNumber parsed = parse(number, region);
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        // A number that parses but is not valid, for example one too short for its region, also
        // gives null.
        if (parsed == null || !util.isValidNumber(parsed)) {
            return null;
        }
        return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    /** @return the number in international display form, or the input if it cannot be parsed */
    public static String formatPhoneNumber(String e164, Context context) {
        // With no region, only text starting with "+" can be parsed; anything else comes back
        // unchanged.
        PhoneNumber parsed = parse(e164, null);
        if (parsed == null) {
            return e164;
        }
        return PhoneNumberUtil.getInstance().format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    /** @return the ISO region of an E.164 number, or null if it cannot be told */
    public static String getRegionCode(String e164) {
        PhoneNumber parsed = parse(e164, null);
        return parsed == null ? null : PhoneNumberUtil.getInstance().getRegionCodeForNumber(parsed);
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private static PhoneNumber parse(String number, String region) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        try {
            return PhoneNumberUtil.getInstance().parse(number, region);
        } catch (NumberParseException e) {
            Log2.debug("cannot parse phone number: " + e.getMessage());
            return null;
        }
    }
}
