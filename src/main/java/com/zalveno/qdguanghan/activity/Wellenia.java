/*
 * Application subclass that keeps a static instance, creates the package receiver, app helper and
 * two database objects at startup, copies a bundled areas database out of the assets, and keeps
 * settings in two preference files. onCreate sets the instance first and then runs initComponents
 * and copyDatabase, so getInstance, registerListener and the database getters only work after it.
 * One preference file holds the storage root path, written by setRootPath and clearRootPath and
 * read by getRootPath and getDownloadDir. The other holds the selected region, written by
 * saveRegion and read by the city and district getters.
 */
package com.zalveno.qdguanghan.activity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Environment;
import android.os.Handler;

import com.zalveno.utils.TongJi;

import lib.common.app.request.config.region.RegionUtils;
import app.core.framework.request.api.data.AreasModel;
import app.storage.DlbDatabase;
import app.storage.WelleniaDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.wellenia.ui.app.AppHelper;
import net.wellenia.ui.app.PackageReceiver;

public class Wellenia extends Application {
  /**
   * Set in onCreate; getInstance throws for as long as it is still null.
   */
  public static Wellenia instance = null;
  private static String cityPrefsName = "com.zalveno.prefs.city";
  private static String parentIdKey = "parent_id";
  private static String idKey = "id";
  private static String nameKey = "name";
  private static String districtIdKey = "district_id";

  private CatalogActivity catalogActivity = null;
  private DlbDatabase dataHelper;
  private WelleniaDatabase mediaManager;
  public AppHelper appHelper;
  public PackageReceiver packageReceiver = null;

  /**
   * Reloads the app list through packageReceiver on every change notification, so it depends on
   * initComponents having created the receiver.
   */
  private final ContentObserver rootObserver = new ContentObserver(new Handler()) {

    @Override
    public void onChange(boolean selfChange) {
      packageReceiver.loadApps(Wellenia.this, false);
    }
  };

  public static Wellenia getInstance() {
    if (instance == null) {
      throw new IllegalStateException("Not yet initialized");
    }
    return instance;
  }

  // Copies the bundled areas database from the assets on first start
  private void copyDatabase(Context ctx) {
    // Takes the directory in which the platform would place areas_v1.db and adds a trailing slash
    // for the string concatenations below.
    String dataBasePath = ctx.getDatabasePath("areas_v1.db").getParent() + "/";
    File f = new File(dataBasePath + "areas_v1.db");
    // Any existing file is kept, complete or not, so the asset is copied only when no file is
    // present.
    if (f.exists()) {
      return;
    }

    f = new File(dataBasePath);
    if (!f.exists()) {
      f.mkdirs();
    }
    InputStream is = null;
    OutputStream os = null;
    try {
      is = getBaseContext().getAssets().open("areas_v1.db");
      os = new FileOutputStream(dataBasePath + "areas_v1.db");
      byte[] buffer = new byte[1024];
      int len = 0;

      // read returns -1 at end of stream, and the > 0 test ends the loop then as well.
      while ((len = is.read(buffer)) > 0) {
        os.write(buffer, 0, len);
      }
      os.flush();
    }
    catch (Exception e) {
      e.printStackTrace();
      // Deletes a partly written file so the existence check above does not keep it, and the next
      // start retries the copy.
      new File(dataBasePath + "areas_v1.db").delete();
    }
    finally {
      try {
        if (os != null) os.close();
        if (is != null) is.close();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns true unless removing the key throws; the boolean from commit is not looked at.
   */
  public boolean clearRootPath() {
    boolean b = false;
    try {
      SharedPreferences prefs = getSharedPreferences("com.zalveno.prefs.storage",
          MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.remove("root");
      editor.commit();
      b = true;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return b;
  }

  public CatalogActivity getCatalogActivity() {
    return catalogActivity;
  }

  /**
   * Prefers the city name stored by saveRegion and falls back to RegionUtils when that is null or
   * empty.
   */
  public String getStoredCityName() {
    Wellenia app = Wellenia.getInstance();
    String name = app.getCityName();

    if (name == null || "".equals(name)) {
      name = RegionUtils.getCityName();
    }
    return name;
  }

  public DlbDatabase getDataHelper() {
    return dataHelper;
  }

  /**
   * Returns the same DlbDatabase as getDataHelper; both are null until initComponents runs.
   */
  public DlbDatabase getDatabase() {
    return dataHelper;
  }

  /**
   * Picks a download directory from the stored root path, matching case-insensitively and testing
   * "sdcard" before "data". Example: for root "/mnt/sdcard" it returns the public Downloads
   * directory if that exists and is writable; otherwise it falls through and returns
   * "/mnt/sdcard/Download", creating that directory if needed. A null or empty root is returned
   * unchanged.
   */
  public String getDownloadDir(Context ctx) {
    String rootPath = getRootPath();
    if (rootPath != null && !"".equals(rootPath)) {
      if (rootPath.toLowerCase().indexOf("sdcard") > -1) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (dir.exists()) {
          dir.setWritable(true, false);
          dir.setReadable(true, false);

          if (dir.canWrite()) {
            return dir.getPath();
          }
        }

      }
      else if (rootPath.toLowerCase().indexOf("data") > -1) {
        File dir = ctx.getFilesDir();
        if (dir.exists()) {
          // ownerOnly is true here, unlike in the other branches, so these permission changes
          // apply only to the app's own user.
          dir.setWritable(true, true);
          dir.setReadable(true, true);

          if (dir.canWrite()) {
            return dir.getPath();
          }
        }
      }

      // Reached when neither keyword matches, or when the matched directory is missing or not
      // writable.
      rootPath = rootPath + File.separator + "Download";
      File rootDir = new File(rootPath);
      if (!rootDir.exists()) {
        rootDir.mkdirs();
      }

      rootDir.setWritable(true, false);
      rootDir.setReadable(true, false);
    }

    return rootPath;
  }

  public String getRootPath() {
    SharedPreferences prefs = getSharedPreferences("com.zalveno.prefs.storage", MODE_PRIVATE);
    return prefs.getString("root", null);
  }

  /**
   * Each region getter reads the file written by saveRegion and returns -1 (null for the name)
   * when the key is absent or the read throws.
   */
  public int getDistrictId() {
    int result = -1;
    try {
      result = getSharedPreferences(cityPrefsName, MODE_PRIVATE).getInt(districtIdKey, -1);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  public int getCityId() {
    int id = -1;
    try {
      id = getSharedPreferences(cityPrefsName, MODE_PRIVATE).getInt(idKey, -1);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return id;
  }

  public String getCityName() {
    String name = null;
    try {
      name = getSharedPreferences(cityPrefsName, MODE_PRIVATE).getString(nameKey, null);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return name;
  }

  public int getParentId() {
    int parentId = -1;
    try {
      parentId = getSharedPreferences(cityPrefsName, MODE_PRIVATE).getInt(parentIdKey, -1);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return parentId;
  }

  public WelleniaDatabase getMediaManager() {
    return mediaManager;
  }

  /**
   * The one packageReceiver is registered twice. The first filter covers package add, remove and
   * change broadcasts, which carry a package: data URI and so need the scheme. The second covers
   * external-application availability, whose broadcasts have no data and would not match a filter
   * that has a scheme.
   */
  public void initComponents() {
    Thread.currentThread().getId();

    appHelper = new AppHelper(this);

    packageReceiver = new PackageReceiver(this, appHelper);
    IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
    filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
    filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
    filter.addDataScheme("package");
    registerReceiver(packageReceiver, filter);

    IntentFilter externalfilter = new IntentFilter();
    externalfilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
    externalfilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
    registerReceiver(packageReceiver, externalfilter);

    dataHelper = new DlbDatabase(Wellenia.this);
    mediaManager = new WelleniaDatabase(Wellenia.this);
  }

  /**
   * Stores the path only if it names something that exists, after opening read and write
   * permission on it to all users. Null, empty or missing paths return false, and nothing is
   * created.
   */
  public boolean setRootPath(String rootPath) {
    boolean b = false;
    try {
      if (rootPath != null && !"".equals(rootPath)) {
        File rootDir = new File(rootPath);
        if (!rootDir.exists()) {
          return false;
        }

        rootDir.setReadable(true, false);
        rootDir.setWritable(true, false);

        SharedPreferences prefs = getSharedPreferences("com.zalveno.prefs.storage",
            MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("root", rootPath);
        editor.commit();
        b = true;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return b;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Assigned before initComponents so that code run during startup can call getInstance.
    instance = this;
    initComponents();

    copyDatabase(this);

    TongJi.init(this);
  }

  @Override
  public void onTerminate() {
    super.onTerminate();

    if (packageReceiver != null) {
      unregisterReceiver(packageReceiver);
    }

    if (rootObserver != null) {
      getContentResolver().unregisterContentObserver(rootObserver);
    }
  }

  public void setCatalogActivity(CatalogActivity catalogActivity) {
    this.catalogActivity = catalogActivity;
  }

  /**
   * Replaces the receiver's listener and returns the receiver; this throws if called before
   * onCreate, because packageReceiver is null until initComponents runs.
   */
  public PackageReceiver registerListener(PackageReceiver.Listener listener) {
    packageReceiver.setListener(listener);
    return packageReceiver;
  }

  /**
   * Stores p's id, c's id and name, and r's id only when it is positive, removing each key whose
   * model is missing. It also passes a |-joined name string to RegionUtils before committing.
   * Example: names A and B with an r whose id is 0 give "A|B" and clear the district key; a null p
   * with c named B gives "|B".
   */
  public boolean saveRegion(AreasModel p, AreasModel c, AreasModel r) {
    boolean b = false;
    try {
      StringBuffer buffer = new StringBuffer();
      SharedPreferences prefs = getSharedPreferences(cityPrefsName, MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      if (p != null) {
        editor.putInt(parentIdKey, p.getId());
        buffer.append(p.getName());
      }
      else {
        editor.remove(parentIdKey);
      }
      if (c != null) {
        editor.putInt(idKey, c.getId());
        editor.putString(nameKey, c.getName());
        buffer.append("|").append(c.getName());
      }
      else {
        editor.remove(idKey);
        editor.remove(nameKey);
      }
      if (r != null && r.getId() > 0) {
        editor.putInt(districtIdKey, r.getId());
        buffer.append("|").append(r.getName());
      }
      else {
        editor.remove(districtIdKey);
      }

      RegionUtils.setRegion(buffer.toString());
      editor.commit();
      b = true;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return b;
  }

}
