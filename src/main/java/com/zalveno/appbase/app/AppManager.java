package com.zalveno.appbase.app;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The apps installed on the device, as the PackageManager reports them, and one registry of
 * listeners told of package changes. The application's PackageReceiver hands every package
 * broadcast to notifyPackageChanged. The launcher's own package is left out of every list.
 */
public class AppManager {
    private static final String TAG = "AppManager";

    private static final List<OnAppChangedListener> listeners = new CopyOnWriteArrayList<OnAppChangedListener>();

    /**
     * A listener added twice is kept once.
     */
    public static void addListener(OnAppChangedListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(OnAppChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * Turns a package broadcast into listener calls, one per package. An update arrives as
     * PACKAGE_REMOVED and PACKAGE_ADDED with EXTRA_REPLACING: the removal is skipped and the add
     * is reported as a change, like PACKAGE_CHANGED. Apps on external storage coming and going
     * count as installed and removed.
     */
    public static void notifyPackageChanged(Intent intent) {
        String action = intent.getAction();
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        String[] packages = null;
        if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)
                || Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
            packages = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
        } else if (intent.getData() != null) {
            packages = new String[] { intent.getData().getSchemeSpecificPart() };
        }
        if (packages == null) {
            return;
        }
        for (String pkgName : packages) {
            for (OnAppChangedListener listener : listeners) {
                if ((Intent.ACTION_PACKAGE_ADDED.equals(action) && !replacing)
                        || Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
                    listener.onAppInstalled(intent, pkgName);
                } else if ((Intent.ACTION_PACKAGE_REMOVED.equals(action) && !replacing)
                        || Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
                    listener.onAppRemoved(intent, pkgName);
                } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                        || Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
                    listener.onAppChanged(intent, pkgName);
                }
            }
        }
    }

    /**
     * System apps (and updated system apps) are included only when includeSystem is true.
     */
    public static List<ApplicationInfo> getInstalledApps(Context context, boolean includeSystem) {
        List<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            if (info.packageName.equals(context.getPackageName())) {
                continue;
            }
            if (includeSystem || !isSystemApp(info)) {
                apps.add(info);
            }
        }
        return apps;
    }

    public static boolean hasUserApps(Context context) {
        return !getInstalledApps(context, false).isEmpty();
    }

    /**
     * Every activity in the launcher's app list (MAIN / LAUNCHER), several per package possible.
     */
    public static List<ResolveInfo> getLauncherApps(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = new ArrayList<ResolveInfo>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            if (!info.activityInfo.packageName.equals(context.getPackageName())) {
                apps.add(info);
            }
        }
        return apps;
    }

    public static boolean startApp(Context context, ResolveInfo info) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "startApp() " + intent.getComponent() + " not found");
            return false;
        }
    }

    public static boolean startApp(Context context, ApplicationInfo info) {
        return startApp(context, info.packageName);
    }

    /**
     * Starts the package's launcher activity, or its TV launcher activity when it has only that.
     */
    public static boolean startApp(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        if (intent == null && Build.VERSION.SDK_INT >= 21) {
            intent = pm.getLeanbackLaunchIntentForPackage(packageName);
        }
        if (intent == null) {
            Log.w(TAG, "startApp() " + packageName + " has no launcher activity");
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "startApp() " + packageName + " not found");
            return false;
        }
    }

    /**
     * Hands the APK to the system's package installer, which asks the user. The installer's
     * package broadcasts then reach the listeners.
     */
    public static void installApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "installApk() no installer for " + path);
        }
    }

    /**
     * Asks the system to uninstall the app; the user confirms.
     */
    public static void uninstallApp(Context context, ApplicationInfo info) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + info.packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "uninstallApp() no uninstaller for " + info.packageName);
        }
    }

    /**
     * Code, data and cache bytes from the storage statistics. Where those are not available (no
     * permission, older system) it is the size of the APK files.
     */
    public static long getAppSize(Context context, ApplicationInfo info) {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                StorageStatsManager manager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
                StorageStats stats = manager.queryStatsForPackage(
                        info.storageUuid != null ? info.storageUuid : StorageManager.UUID_DEFAULT,
                        info.packageName, Process.myUserHandle());
                return stats.getAppBytes() + stats.getDataBytes();
            } catch (Exception e) {
                Log.w(TAG, "getAppSize() no storage stats for " + info.packageName + ": " + e);
            }
        }
        long size = fileSize(info.sourceDir);
        if (info.splitSourceDirs != null) {
            for (String dir : info.splitSourceDirs) {
                size += fileSize(dir);
            }
        }
        return size;
    }

    /**
     * The value of a system property, or "" when it is not set.
     */
    public static String getSystemProperty(String key) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            return (String) properties.getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            Log.w(TAG, "getSystemProperty() " + key + ": " + e);
            return "";
        }
    }

    private static boolean isSystemApp(ApplicationInfo info) {
        return (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    private static long fileSize(String path) {
        return path == null ? 0 : new File(path).length();
    }
}
