package utilslib;

import android.util.Log;

/**
 * Static logger writing to the Android log under one tag, set once at start-up.
 */
public final class Log2 {

    /**
     * Volatile so that a tag set on one thread is used by logging on all others.
     */
    private static volatile String tag = "utilslib";

    private Log2() {
    }

    public static void setTag(String newTag) {
        tag = newTag;
    }

    public static void debug(String msg) {
        // String.valueOf lets a null message be logged as "null".
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String msg, Throwable t) {
        Log.d(tag, String.valueOf(msg), t);
    }

    public static void info(String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void info(String msg, Throwable t) {
        Log.i(tag, String.valueOf(msg), t);
    }

    public static void warn(String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    /** Logs a handled exception with its stack trace. */
    public static void logException(String msg, Throwable t) {
        Log.e(tag, "exception: " + msg, t);
    }
}
