/*
 * Stand-in for com.crashlytics.android.Crashlytics (Crashlytics SDK): an error-reporting service
 * can't be had here, so the calls the app makes are written to the local log (logcat) instead.
 */
package com.crashlytics.android;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    /** Custom keys set since the last logged exception; they go out with the next one. */
    private static final Map<String, Object> keys = new LinkedHashMap<>();

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag == null ? TAG : tag, String.valueOf(message));
    }

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    public static synchronized void setInt(String key, int value) {
        keys.put(key, value);
    }

    public static synchronized void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal " + keys, throwable);
        keys.clear();
    }
}
