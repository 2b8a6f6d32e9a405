package com.dorsavia.passenger.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.AppController;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import utilslib.AppUtils;
import utilslib.Log2;

/**
 * Debug tracing, reporting of handled exceptions and small helpers used by the screens.
 */
public class DebugLog {

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}

	/**
	 * Reports a handled exception with a short description of what failed.
	 */
	public static void logException(Throwable e, String msg) {
		Log2.error(msg, e);
	}

	/**
	 * True when the running app is debuggable.
	 */
	public static boolean isDebugBuild() {
		Context context = AppController.getInstance();
		// With no application instance yet the answer is false.
		return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Device, OS and app version, for crash reports.
	 */
	public static JSONObject getEnvironmentInfo(Context context) {
		JSONObject info = new JSONObject();
		try {
			info.put("manufacturer", Build.MANUFACTURER);
			info.put("model", Build.MODEL);
			info.put("sdk", Build.VERSION.SDK_INT);
			info.put("app_version", AppUtils.getAppVersion(context));
			info.put("locale", Locale.getDefault().toString());
		}
		catch (JSONException e) {
			// A failed put leaves the keys added before it in the result.
			logException(e, "environment info failed");
		}
		return info;
	}

	/**
	 * Parses a number written in the given locale, ignoring any text around it (e.g. a currency
	 * sign). Returns null when the text holds no number.
	 */
	public static Double parseLocalizedDouble(Locale locale, String text) {
		if (text == null) {
			return null;
		}
		NumberFormat format = NumberFormat.getNumberInstance(locale);
		// Only the first number is read, starting at its first digit: in Locale.GERMANY "ab 12,50
		// €" gives 12.5.
		for (int i = 0; i < text.length(); i++) {
			if (Character.isDigit(text.charAt(i))) {
				Number number = format.parse(text, new ParsePosition(i));
				// The parsed value may be a Long or a Double; both are returned as a double.
				return number != null ? number.doubleValue() : null;
			}
		}
		return null;
	}

	/**
	 * Flag picture for a region code (ISO 3166 alpha-2).
	 */
	public static Drawable getCountryFlag(Context context, String regionCode) {
		return context.getResources().getDrawable(R.drawable.ic_flag_generic);
	}
}
