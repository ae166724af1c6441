/*
 * Parses the store's batch answer into a list of per-app models and checks them against the apps
 * installed here. Each model reads its fields from JSON and also maps them to and from a database
 * row through appendColumns, putValues and readCursor, which share the same four column names.
 * checkUpdates walks the list and asks each model whether its version beats the installed one.
 */
package lib.base.data.request.market.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;

import d.b.a.request.BaseModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GetBatchCheckUpdate result: {"updates": [BatchCheckUpdateModel...]}, the newest version the
 * store has of each app.
 */
public class BatchCheckUpdateResult extends BaseModel {

    /**
     * {"packageName", "versionCode", "downloadUrl", "updateState"}, also a row of the
     * "BatchCheckUpdate" table.
     */
    public static class BatchCheckUpdateModel extends BaseModel {
        private String packageName;
        private int versionCode;
        private String downloadUrl;
        private int updateState;

        @Override
        public boolean readJson(JSONObject json) {
            if (!super.readJson(json)) {
                return false;
            }
            // A missing packageName or downloadUrl stays null rather than becoming optString's
            // usual empty string; missing numbers become 0.
            packageName = json.optString("packageName", null);
            versionCode = json.optInt("versionCode");
            downloadUrl = json.optString("downloadUrl", null);
            updateState = json.optInt("updateState");
            return true;
        }

        @Override
        public void appendColumns(ArrayList<String> columns) {
            // The base columns come first; these four names must match the ones written by
            // putValues and read by readCursor.
            super.appendColumns(columns);
            columns.add("packageName TEXT");
            columns.add("versionCode INTEGER");
            columns.add("downloadUrl TEXT");
            columns.add("updateState INTEGER");
        }

        @Override
        public void putValues(ContentValues values) {
            super.putValues(values);
            values.put("packageName", packageName);
            values.put("versionCode", versionCode);
            values.put("downloadUrl", downloadUrl);
            values.put("updateState", updateState);
        }

        @Override
        public void readCursor(Cursor cursor) {
            super.readCursor(cursor);
            packageName = cursor.getString(cursor.getColumnIndex("packageName"));
            versionCode = cursor.getInt(cursor.getColumnIndex("versionCode"));
            downloadUrl = cursor.getString(cursor.getColumnIndex("downloadUrl"));
            updateState = cursor.getInt(cursor.getColumnIndex("updateState"));
        }

        public String getPackageName() {
            return packageName;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public int getUpdateState() {
            return updateState;
        }

        public boolean isNewerThan(BatchCheckUpdateModel other) {
            // Compares version codes only, and strictly: equal versions give false.
            return versionCode > other.versionCode;
        }

        /**
         * True when this version is newer than the one installed of the app's package; false when
         * the package is not installed.
         */
        @SuppressWarnings("deprecation")
        public boolean needsUpdate(Context context, ApplicationInfo app) {
            try {
                // Only app.packageName is used, and the installed version is looked up afresh;
                // e.g. store 5 against installed 4 gives true, and 4 against 4 gives false.
                PackageInfo info = context.getPackageManager().getPackageInfo(app.packageName, 0);
                return versionCode > info.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    private List<BatchCheckUpdateModel> updates = new ArrayList<BatchCheckUpdateModel>();

    @Override
    public boolean readJson(JSONObject json) {
        if (!super.readJson(json)) {
            return false;
        }
        // A fresh list on each read, so a list taken earlier from getUpdates keeps its old
        // entries; with no "updates" array it stays empty.
        updates = new ArrayList<BatchCheckUpdateModel>();
        JSONArray array = json.optJSONArray("updates");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                BatchCheckUpdateModel model = new BatchCheckUpdateModel();
                // An entry whose readJson fails is dropped instead of failing the whole answer.
                if (model.readJson(array.optJSONObject(i))) {
                    updates.add(model);
                }
            }
        }
        return true;
    }

    public List<BatchCheckUpdateModel> getUpdates() {
        return updates;
    }

    /**
     * True when at least one installed app has an update here.
     */
    public boolean checkUpdates(Context context) {
        for (BatchCheckUpdateModel model : updates) {
            try {
                // Throws NameNotFoundException for a package not installed here, which skips that
                // model. The first model that needs an update ends the loop, and an empty list
                // gives false.
                ApplicationInfo app = context.getPackageManager()
                        .getApplicationInfo(model.getPackageName(), 0);
                if (model.needsUpdate(context, app)) {
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }
}
