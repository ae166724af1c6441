/*
 * Wraps the private SharedPreferences file named by the caller with int and boolean reads and
 * writes.
 */
package app.core.base.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One private SharedPreferences file; missing keys read as 0 and false.
 */
public class PrefsHelper {
    private final SharedPreferences prefs;

    public PrefsHelper(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putInt(String key, int value) {
        // commit writes synchronously on the calling thread, and its boolean result is not passed
        // back to the caller.
        prefs.edit().putInt(key, value).commit();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }
}
