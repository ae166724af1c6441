package net.wellenia.ui.app;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.zalveno.appbase.app.AppManager;
import com.zalveno.appbase.app.OnAppChangedListener;

import app.data.LocalAppManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * The application's receiver of package broadcasts (Wellenia registers it). Each broadcast goes to
 * AppManager's listeners, this receiver among them. It keeps the stored local apps (ResultContent)
 * current, and once loadApps has run, the list of launcher apps, and tells its one Listener, an
 * all-apps screen.
 */
public class PackageReceiver extends BroadcastReceiver implements OnAppChangedListener {

    /**
     * Lists handed to a listener are its own to change.
     */
    public interface Listener {
        /**
         * A listener that is not enabled is told nothing.
         */
        default boolean isEnabled() {
            return true;
        }

        /**
         * The whole list, sorted, from loadApps.
         */
        default void onAppsRefreshed(ArrayList<AppInfo> apps) {
        }

        /**
         * Follows onAppsRefreshed.
         */
        default void onAppsLoaded() {
        }

        default void onAppsInstalled(ArrayList<AppInfo> apps) {
        }

        /**
         * Apps whose package was removed, or whose activity left the launcher list.
         */
        default void onAppsUninstalled(ArrayList<AppInfo> apps) {
        }

        /**
         * Apps of a package that was updated or changed, as they are now.
         */
        default void onAppsChanged(ArrayList<AppInfo> apps) {
        }

        /**
         * The whole list again, sorted, after each install, removal or change.
         */
        default void onAppsUpdated(ArrayList<AppInfo> apps) {
        }
    }

    /**
     * By label in the default locale's order, then by component.
     */
    public static final Comparator<AppInfo> APP_COMPARATOR = new Comparator<AppInfo>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(AppInfo a, AppInfo b) {
            int result = collator.compare(a.label.toString(), b.label.toString());
            return result != 0 ? result : a.component.compareTo(b.component);
        }
    };

    private final Context context;
    private final AppHelper appHelper;
    private Listener listener;
    /** null until loadApps has run; kept sorted */
    private ArrayList<AppInfo> apps;

    public PackageReceiver(Context context, AppHelper appHelper) {
        this.context = context;
        this.appHelper = appHelper;
        AppManager.addListener(this);
    }

    /**
     * One listener at a time; a new one replaces the last.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Reads the launcher apps from the PackageManager (again, when reload is true) and hands the
     * list to the listener.
     */
    public void loadApps(Context context, boolean reload) {
        if (reload || apps == null) {
            apps = appHelper.loadApps(context);
            Collections.sort(apps, APP_COMPARATOR);
        }
        if (isListening()) {
            listener.onAppsRefreshed(new ArrayList<AppInfo>(apps));
            listener.onAppsLoaded();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppManager.notifyPackageChanged(intent);
    }

    /**
     * A newly installed app is also stored as new among the local apps (ResultContent), where the
     * all-apps screen finds its "new" mark.
     */
    @Override
    public void onAppInstalled(Intent intent, String pkgName) {
        new LocalAppManager().insertApp2(context, pkgName, 1);
        if (apps == null) {
            return;
        }
        ArrayList<AppInfo> added = appHelper.loadApps(context, pkgName);
        if (added.isEmpty()) {
            return;
        }
        apps.addAll(added);
        Collections.sort(apps, APP_COMPARATOR);
        if (isListening()) {
            listener.onAppsInstalled(added);
            listener.onAppsUpdated(new ArrayList<AppInfo>(apps));
        }
    }

    @Override
    public void onAppRemoved(Intent intent, String pkgName) {
        new LocalAppManager().removeApp(pkgName);
        if (apps == null) {
            return;
        }
        ArrayList<AppInfo> removed = removeApps(pkgName);
        if (removed.isEmpty()) {
            return;
        }
        if (isListening()) {
            listener.onAppsUninstalled(removed);
            listener.onAppsUpdated(new ArrayList<AppInfo>(apps));
        }
    }

    @Override
    public void onAppChanged(Intent intent, String pkgName) {
        if (apps == null) {
            return;
        }
        ArrayList<AppInfo> old = removeApps(pkgName);
        ArrayList<AppInfo> current = appHelper.loadApps(context, pkgName);
        if (old.isEmpty() && current.isEmpty()) {
            return;
        }
        apps.addAll(current);
        Collections.sort(apps, APP_COMPARATOR);
        ArrayList<AppInfo> gone = new ArrayList<AppInfo>();
        for (AppInfo app : old) {
            if (!contains(current, app.component)) {
                gone.add(app);
            }
        }
        if (isListening()) {
            if (!gone.isEmpty()) {
                listener.onAppsUninstalled(gone);
            }
            if (!current.isEmpty()) {
                listener.onAppsChanged(current);
            }
            listener.onAppsUpdated(new ArrayList<AppInfo>(apps));
        }
    }

    private boolean isListening() {
        return listener != null && listener.isEnabled();
    }

    private ArrayList<AppInfo> removeApps(String pkgName) {
        ArrayList<AppInfo> removed = new ArrayList<AppInfo>();
        for (Iterator<AppInfo> it = apps.iterator(); it.hasNext();) {
            AppInfo app = it.next();
            if (app.component.getPackageName().equals(pkgName)) {
                removed.add(app);
                it.remove();
            }
        }
        return removed;
    }

    private static boolean contains(ArrayList<AppInfo> list, ComponentName component) {
        for (AppInfo app : list) {
            if (app.component.equals(component)) {
                return true;
            }
        }
        return false;
    }
}
