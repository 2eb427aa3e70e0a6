package ch.plugin.csmaisonnex.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes strings in the app's shared preferences, so that a value stored by the service
 * is read by the next MainActivity.
 */
public class SP {
    private static final String PREFS_NAME = "ch.plugin.csmaisonnex";

    private static SharedPreferences doGetPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void doSetString(Context context, String key, String value) {
        doGetPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Gives an empty string when nothing is stored under the key.
     */
    public static String doGetString(Context context, String key) {
        return doGetPreferences(context).getString(key, "");
    }
}
