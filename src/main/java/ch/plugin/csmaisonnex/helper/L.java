package ch.plugin.csmaisonnex.helper;

import android.util.Log;

/**
 * Writes the app's log lines under one tag.
 */
public class L {
    private static final String TAG = "csmaisonnex";

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
