package utilslib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Facts about this app and its host, and plain dialogs.
 */
public final class AppUtils {

    /** the dialogs shown through this class and UiUtils, by the activity they stand over */
    private static final Map<Activity, List<Dialog>> shownDialogs = new WeakHashMap<Activity, List<Dialog>>();

    private AppUtils() {
    }

    /**
     * Every dialog shown is added, closed ones included, until dismissDialogs takes out the
     * activity's whole list.
     */
    static void remember(Activity activity, Dialog dialog) {
        synchronized (shownDialogs) {
            List<Dialog> dialogs = shownDialogs.get(activity);
            if (dialogs == null) {
                dialogs = new ArrayList<Dialog>();
                shownDialogs.put(activity, dialogs);
            }
            dialogs.add(dialog);
        }
    }

    /** Dismisses the dialogs still showing that {@link #showDialog} and UiUtils opened over the activity. */
    public static void dismissDialogs(Activity activity) {
        List<Dialog> dialogs;
        synchronized (shownDialogs) {
            // Taken out under the lock, so a second call for the same activity finds nothing; the
            // dismissing happens outside the lock.
            dialogs = shownDialogs.remove(activity);
        }
        if (dialogs != null) {
            for (Dialog dialog : dialogs) {
                // Dialogs already closed are still in the list; only those still showing are
                // dismissed.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }

    /** @return the ISO region of the SIM, else of the network, else of the default locale (upper case) */
    public static String getDefaultRegionCode(Context context) {
        String region = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            region = tm.getSimCountryIso();
            if (TextUtils.isEmpty(region)) {
                region = tm.getNetworkCountryIso();
            }
        }
        if (TextUtils.isEmpty(region)) {
            region = Locale.getDefault().getCountry();
        }
        // Upper-cased with Locale.US so the result does not depend on the user's locale rules.
        // With no SIM, network or locale country the result is the empty string.
        return region.toUpperCase(Locale.US);
    }

    /** @return this app's version name, or "" if it cannot be read */
    public static String getAppVersion(Context context) {
        try {
            // The version name can be null in the package info; it is then returned as "".
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** @return this app's id (its package name) */
    public static String getAppId(Context context) {
        return context.getPackageName();
    }

    /** @return whether the app with the given id is installed on this device */
    public static boolean checkAppInstalled(String appId, Context context) {
        // An empty or null id is never looked up and counts as not installed.
        if (TextUtils.isEmpty(appId)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(appId, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** @return whether a dialog may still be shown over the activity */
    public static boolean canShowDialog(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Shows an alert with up to three buttons; a button whose text is null is left out.
     */
    public static void showDialog(Activity activity, String title, String message, int iconRes,
            String positiveText, DialogInterface.OnClickListener positive,
            String neutralText, DialogInterface.OnClickListener neutral,
            String negativeText, DialogInterface.OnClickListener negative) {
        // A finishing or destroyed activity gets no dialog, and nothing is remembered for it.
        if (!canShowDialog(activity)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
        // Zero means no icon.
        if (iconRes != 0) {
            builder.setIcon(iconRes);
        }
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, positive);
        }
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, neutral);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negative);
        }
        // Remembered so that dismissDialogs(activity) can close it later.
        remember(activity, builder.show());
    }
}
