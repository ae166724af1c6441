/*
 * Turns PackageManager launcher entries into AppInfo records. Both loadApps forms gather
 * ResolveInfo lists, one from AppManager and one from an intent query per package. Both share
 * toAppInfos, which loads each label and icon through the PackageManager and flattens the icon
 * into a bitmap.
 */
package net.wellenia.ui.app;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.zalveno.appbase.app.AppManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds AppInfo records (label, icon bitmap, launch intent) from the PackageManager.
 */
public class AppHelper {
    private final int iconSize;

    public AppHelper(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Read once here; it is used only for icons that report no size of their own.
        this.iconSize = am.getLauncherLargeIconSize();
    }

    /**
     * Every launcher activity but the launcher's own.
     */
    public ArrayList<AppInfo> loadApps(Context context) {
        return toAppInfos(context, AppManager.getLauncherApps(context));
    }

    /**
     * The launcher activities of one package; none once it is removed.
     */
    public ArrayList<AppInfo> loadApps(Context context, String packageName) {
        // The app's own package yields an empty list without any query.
        if (packageName.equals(context.getPackageName())) {
            return new ArrayList<AppInfo>();
        }
        // Only activities of this package that declare both MAIN and LAUNCHER match.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(packageName);
        return toAppInfos(context, context.getPackageManager().queryIntentActivities(intent, 0));
    }

    private ArrayList<AppInfo> toAppInfos(Context context, List<ResolveInfo> infos) {
        PackageManager pm = context.getPackageManager();
        ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
        for (ResolveInfo info : infos) {
            // The component names the activity by package and class, and it is what the AppInfo's
            // launch intent targets.
            ComponentName component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            apps.add(new AppInfo(component, info.loadLabel(pm), createIconBitmap(info.loadIcon(pm))));
        }
        return apps;
    }

    /**
     * A drawable without a size of its own is drawn at the launcher's large icon size.
     */
    private Bitmap createIconBitmap(Drawable icon) {
        if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
            // The drawable's own bitmap is returned as it is, at its own size, not resized to
            // iconSize.
            return ((BitmapDrawable) icon).getBitmap();
        }
        // Intrinsic sizes of -1 or 0 fall back to iconSize: a drawable reporting 96 by -1 with
        // iconSize 144 becomes a 96x144 bitmap.
        int width = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : iconSize;
        int height = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : iconSize;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds make the drawable fill the whole bitmap when it is drawn.
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        return bitmap;
    }
}
