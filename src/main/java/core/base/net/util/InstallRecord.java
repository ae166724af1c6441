package core.base.net.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Which versions have been recorded on this device, kept in the named preferences file.
 */
public class InstallRecord {
    private final SharedPreferences prefs;

    public InstallRecord(Context context, String name) {
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean hasVersion(String version) {
        return prefs.getBoolean(version, false);
    }

    public void saveVersion(String version, boolean installed) {
        prefs.edit().putBoolean(version, installed).commit();
    }
}
