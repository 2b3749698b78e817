package com.dianping.util;

/**
 * The app's logging facade. LEVEL is the lowest android.util.Log priority that is printed
 * (2 = VERBOSE ... 6 = ERROR); the default Integer.MAX_VALUE prints nothing and marks a release
 * run, and code elsewhere tests LEVEL < Integer.MAX_VALUE to mean "debug". LEVEL may be changed
 * at run time.
 */
public class Log {

    /**
     * Lowest printed priority; Integer.MAX_VALUE prints nothing.
     */
    public static int LEVEL = Integer.MAX_VALUE;

    /**
     * Tag used by the overloads that take only a message.
     */
    private static final String DEFAULT_TAG = "dianping";

    private Log() {
    }

    /**
     * True when a message of the given android.util.Log priority is printed.
     */
    public static boolean isLoggable(int priority) {
        return priority >= LEVEL;
    }

    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (isLoggable(android.util.Log.DEBUG)) {
            android.util.Log.d(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (isLoggable(android.util.Log.DEBUG)) {
            android.util.Log.d(tag, String.valueOf(msg), tr);
        }
    }

    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (isLoggable(android.util.Log.INFO)) {
            android.util.Log.i(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (isLoggable(android.util.Log.INFO)) {
            android.util.Log.i(tag, String.valueOf(msg), tr);
        }
    }

    public static void w(String msg) {
        w(DEFAULT_TAG, msg);
    }

    public static void w(String tag, String msg) {
        if (isLoggable(android.util.Log.WARN)) {
            android.util.Log.w(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (isLoggable(android.util.Log.WARN)) {
            android.util.Log.w(tag, String.valueOf(msg), tr);
        }
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (isLoggable(android.util.Log.ERROR)) {
            android.util.Log.e(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (isLoggable(android.util.Log.ERROR)) {
            android.util.Log.e(tag, String.valueOf(msg), tr);
        }
    }
}
