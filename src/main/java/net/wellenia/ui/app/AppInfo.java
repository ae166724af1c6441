package net.wellenia.ui.app;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;

/**
 * One launcher activity of an installed app, as the all-apps screens show it.
 */
public class AppInfo {
    public final ComponentName component;
    public final CharSequence label;
    public final Bitmap icon;
    /** Starts the activity as the system launcher would. */
    public final Intent intent;
    private boolean isNew;

    public AppInfo(ComponentName component, CharSequence label, Bitmap icon) {
        this.component = component;
        this.label = label;
        this.icon = icon;
        this.intent = new Intent(Intent.ACTION_MAIN);
        this.intent.addCategory(Intent.CATEGORY_LAUNCHER);
        this.intent.setComponent(component);
        this.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }
}
