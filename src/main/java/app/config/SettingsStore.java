/*
 * Reads and writes two settings, an integer tag rate and a start-on-boot flag, through a
 * PrefsHelper opened under the name "Settings", each under a fixed key shared by its getter and
 * setter.
 */
package app.config;

import android.content.Context;

import app.core.base.prefs.PrefsHelper;

public class SettingsStore {
	private PrefsHelper prefs;
	
	public SettingsStore(Context ctx) {
		prefs = new PrefsHelper(ctx, "Settings");
	}
	
    public int getTagRate() {
        return prefs.getInt("tagRate");       
    }
	
	public boolean isStartOnBoot() {
		return prefs.getBoolean("startOnBoot");
	}
	
	public void setStartOnBoot(boolean started) {
		prefs.putBoolean("startOnBoot", started);
	}
	
	public void setTagRate(int rate) {
		prefs.putInt("tagRate", rate);
	}
}
