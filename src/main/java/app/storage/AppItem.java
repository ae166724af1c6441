/*
 * Persists download records through the AppItem table of the media manager. addDownload inserts a
 * row stamped with the current time, updateDownload rewrites the first row found for a downloadId,
 * and the find and delete helpers each filter on one column. Some column names differ from the
 * field names: recordTime is stored as "time", appName as "name" and packageName as
 * "package_name", so query keys must use the column names. putValues and readCursor must cover the
 * same columns that appendColumns declares.
 */
package app.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalveno.qdguanghan.activity.Wellenia;

import app.core.framework.db.ContentTable;
import d.b.a.request.BaseModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * One download record in the "AppItem" table of WelleniaDatabase. A downloadId or downloadStatus of
 * -1 means the value was never set.
 */
public class AppItem extends BaseModel {
    private String appName;
    private String contentId;
    private long downloadId;
    private int downloadStatus;
    private String downloadUrl;
    private String md5;
    /**
     * Left empty by addDownload; only updateDownload fills it in.
     */
    private String packageName;
    /**
     * Human-readable time text written by addDownload and updateDownload, not a numeric timestamp.
     */
    private String recordTime;
    private String savePlace;

    public AppItem() {
        this.recordTime = "";
        this.appName = "";
        this.md5 = "";
        this.packageName = "";
        this.downloadId = -1;
        this.downloadUrl = "";
        this.savePlace = "";
        this.contentId = "";
        this.downloadStatus = -1;
    }

    /**
     * The table name must match the one registered in WelleniaDatabase, or the lookup finds
     * nothing.
     */
    private static ContentTable dao() {
        return Wellenia.getInstance().getMediaManager().getTable("AppItem");
    }

    public static void addDownload(long downloadId, int downloadStatus, String downloadUrl, String savePlace, String md5, String appName, String contentId) {
        // The pattern uses the default locale, so the weekday name from E follows the device
        // language. The result is display text made of year, month, day, hour, minute, second and
        // weekday, with unit characters between them.
        String recordTime = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒 E").format(new Date());
        AppItem db = new AppItem();
        db.setDownloadId(downloadId);
        db.setDownloadStatus(downloadStatus);
        db.setDownloadUrl(downloadUrl);
        db.setSavePlace(savePlace);
        db.setRecordTime(recordTime);
        db.setMd5(md5);
        db.setAppName(appName);
        db.setContentId(contentId);
        // packageName is not set here and stays "" until updateDownload runs.
        dao().insert(db);
    }

    public static List<AppItem> findByDownloadId(long id) {
        HashMap<String, String> where = new HashMap<>();
        where.put("downloadId", String.valueOf(id));
        // The id is compared as its string form in the filter map. Several rows may share one
        // downloadId, and all of them are returned.
        return (List<AppItem>) dao().query(where);
    }

    public static List<AppItem> findByDownloadUrl(String downloadUrl) {
        HashMap<String, String> where = new HashMap<>();
        where.put("downloadUrl", downloadUrl);
        return (List<AppItem>) dao().query(where);
    }

    public static void updateDownload(long downloadId, int downloadStatus, String savePlace, String packageName) {
        String updateTime = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒 E").format(new Date());
        // Only the first row found is changed. When no row is found the call does nothing; it does
        // not insert a new one.
        List<AppItem> items = findByDownloadId(downloadId);
        if (items.size() > 0) {
            AppItem db = items.get(0);
            db.setDownloadStatus(downloadStatus);
            db.setSavePlace(savePlace);
            db.setRecordTime(updateTime);
            db.setPackageName(packageName);
            // The filter reuses downloadId, which this method does not change on the record.
            HashMap<String, String> where = new HashMap<>();
            where.put("downloadId", String.valueOf(downloadId));
            dao().update(db, where);
        }
    }

    public static void deleteByDownloadUrl(String downloadUrl) {
        HashMap<String, String> where = new HashMap<>();
        where.put("downloadUrl", downloadUrl);
        // Removes every row whose URL equals the given one exactly.
        dao().deleteWhere(where);
    }

    public static List<AppItem> findByPackageName(String packageName) {
        HashMap<String, String> where = new HashMap<>();
        where.put("package_name", packageName);
        // Filters on the column name "package_name", not on the field name.
        return (List<AppItem>) dao().query(where);
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSavePlace(String savePlace) {
        this.savePlace = savePlace;
    }

    public void setRecordTime(String recordTime) {
        this.recordTime = recordTime;
    }

    @Override
    public void appendColumns(ArrayList<String> columns) {
        super.appendColumns(columns);
        // Names and types here must match putValues and readCursor; "time" and "name" hold
        // recordTime and appName.
        columns.add("time TEXT");
        columns.add("name TEXT");
        columns.add("md5 TEXT");
        columns.add("package_name TEXT");
        columns.add("downloadId NUMERIC");
        columns.add("downloadUrl TEXT");
        columns.add("savePlace TEXT");
        columns.add("contentId TEXT");
        columns.add("downloadStatus NUMERIC");
    }

    public String getMd5() {
        return this.md5;
    }

    @Override
    public void putValues(ContentValues values) {
        super.putValues(values);
        values.put("time", this.recordTime);
        values.put("name", this.appName);
        values.put("md5", this.md5);
        values.put("package_name", this.packageName);
        // Stored as a number; -1 is written when the id was never set.
        values.put("downloadId", Long.valueOf(this.downloadId));
        values.put("downloadUrl", this.downloadUrl);
        values.put("savePlace", this.savePlace);
        values.put("contentId", this.contentId);
        values.put("downloadStatus", Integer.valueOf(this.downloadStatus));
    }

    @Override
    public void readCursor(Cursor cursor) {
        super.readCursor(cursor);
        this.recordTime = cursor.getString(cursor.getColumnIndex("time"));
        this.appName = cursor.getString(cursor.getColumnIndex("name"));
        this.md5 = cursor.getString(cursor.getColumnIndex("md5"));
        this.packageName = cursor.getString(cursor.getColumnIndex("package_name"));
        this.downloadId = cursor.getLong(cursor.getColumnIndex("downloadId"));
        this.downloadUrl = cursor.getString(cursor.getColumnIndex("downloadUrl"));
        this.savePlace = cursor.getString(cursor.getColumnIndex("savePlace"));
        this.contentId = cursor.getString(cursor.getColumnIndex("contentId"));
        this.downloadStatus = cursor.getInt(cursor.getColumnIndex("downloadStatus"));
    }

    @Override
    public boolean readJson(JSONObject json) {
        // JSON input is not parsed, so records come only from the setters and the database.
        return false;
    }

    public String getDownloadUrl() {
        return this.downloadUrl;
    }

    public String getContentId() {
        return this.contentId;
    }

    public long getDownloadId() {
        return this.downloadId;
    }

    public int getDownloadStatus() {
        return this.downloadStatus;
    }

    public String getAppName() {
        return this.appName;
    }

    public String getSavePlace() {
        return this.savePlace;
    }
}
