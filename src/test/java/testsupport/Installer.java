package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The system package installer's and uninstaller's part for tests (the start command does the
 * same): the package goes into or out of Robolectric's package manager, then PACKAGE_ADDED or
 * PACKAGE_REMOVED is sent as the system sends it.
 */
public final class Installer {
    private Installer() {
    }

    /** Installs the APK (its package, label and version read with aapt); returns the package. */
    public static String install(File apk) throws Exception {
        Process p = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        Matcher m = Pattern.compile("package: name='([^']+)' versionCode='(\\d+)'").matcher(out);
        Matcher label = Pattern.compile("application-label:'([^']*)'").matcher(out);
        if (!m.find()) {
            throw new IllegalArgumentException("not an APK: " + apk + "\n" + out);
        }
        String pkg = m.group(1);
        boolean replacing = app().getPackageManager().getLaunchIntentForPackage(pkg) != null;
        install(pkg, label.find() ? label.group(1) : pkg, Integer.parseInt(m.group(2)));
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg))
                .putExtra(Intent.EXTRA_REPLACING, replacing));
        return pkg;
    }

    /** Puts the package, with a launcher activity, into the package manager (no broadcast). */
    public static void install(String pkg, String label, int versionCode) {
        ShadowPackageManager spm = shadowOf(app().getPackageManager());
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = versionCode;
        pi.versionName = versionCode + ".0";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.sourceDir = "/data/app/" + pkg + ".apk";
        spm.installPackage(pi);
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        spm.addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(main, f);
    }

    /** The device's apps, as stubs/data/device.json lists them, each with its launcher activity. */
    public static void installDevice() throws JSONException {
        JSONArray apps = Host.server().array("device");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject a = apps.getJSONObject(i);
            install(a.getString("packageName"), a.getString("label"), a.optInt("versionCode", 1));
        }
    }

    /** The TV's own launcher, a system app; the user has not chosen a default home screen. */
    public static void installSystemLauncher() {
        ShadowPackageManager spm = shadowOf(app().getPackageManager());
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.android.tv.launcher";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        spm.installPackage(pi);
        ComponentName home = new ComponentName(pi.packageName, pi.packageName + ".Home");
        spm.addActivityIfNotPresent(home);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_HOME);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        spm.addIntentFilterForActivity(home, f);
    }

    /** Takes the package and its launcher activity out again (the package alone would leave that behind). */
    public static void uninstall(String pkg) {
        ShadowPackageManager spm = shadowOf(app().getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        spm.clearIntentFilterForActivity(main);
        spm.removeActivity(main);
        spm.removePackage(pkg);
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
