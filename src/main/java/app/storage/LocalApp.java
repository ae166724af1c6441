/*
 * Row model for installed-app entries, registered by DlbDatabase as the "LocalApp" table.
 * putValues fills in missing order and add times with the current time. saveTo either updates a
 * stored row or removes rows that match its package and activity.
 */
package app.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import app.core.framework.db.ContentTable;
import app.core.framework.request.api.data.AppBaseModel;

import java.util.ArrayList;
import java.util.HashMap;

public class LocalApp extends AppBaseModel {
    private String activityName;
    private long dateAdded;
    /**
     * A value of 0 or less means unset and is replaced by the current time when written.
     */
    private long orderNum;
    private String packageName;
    /**
     * Stored as 1 or -1 rather than as a boolean; -1 is both the default and the false value.
     */
    private long showNotifyIcon;
    private String title;

    public LocalApp() {
        this.packageName = "";
        this.activityName = "";
        this.title = "";
        this.orderNum = 0;
        this.dateAdded = 0;
        this.showNotifyIcon = -1;
    }

    public void setOrderNum(long orderNum) {
        this.orderNum = orderNum;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setShowNotifyIcon(boolean showNotifyIcon) {
        this.showNotifyIcon = showNotifyIcon ? 1 : -1;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    @Override
    public void appendColumns(ArrayList<String> columns) {
        super.appendColumns(columns);
        columns.add("packageName TEXT");
        columns.add("activityName TEXT");
        columns.add("title TEXT");
        columns.add("dateAdded INTEGER");
        columns.add("orderNum INTEGER");
        columns.add("showNotifyIcon INTEGER");
    }

    @Override
    public void putValues(ContentValues values) {
        super.putValues(values);
        values.put("packageName", this.packageName);
        values.put("activityName", this.activityName);
        values.put("title", this.title);
        long j = this.orderNum;
        // Example: a new entry with orderNum 0 is written with the current time in milliseconds,
        // so newer entries get larger values than older ones.
        if (j <= 0) {
            j = System.currentTimeMillis();
        }
        values.put("orderNum", Long.valueOf(j));
        j = this.dateAdded;
        // Only exactly 0 counts as unset here, whereas the orderNum check above also replaces
        // negative values.
        if (0 == j) {
            j = System.currentTimeMillis();
        }
        values.put("dateAdded", Long.valueOf(j));
        values.put("showNotifyIcon", Long.valueOf(this.showNotifyIcon));
    }

    @Override
    public void readCursor(Cursor cursor) {
        super.readCursor(cursor);
        this.packageName = cursor.getString(cursor.getColumnIndex("packageName"));
        this.activityName = cursor.getString(cursor.getColumnIndex("activityName"));
        this.title = cursor.getString(cursor.getColumnIndex("title"));
        this.orderNum = cursor.getLong(cursor.getColumnIndex("orderNum"));
        this.dateAdded = cursor.getLong(cursor.getColumnIndex("dateAdded"));
        this.showNotifyIcon = cursor.getLong(cursor.getColumnIndex("showNotifyIcon"));
    }

    public String getActivityName() {
        return this.activityName;
    }

    public long getDateAdded() {
        return this.dateAdded;
    }

    public String getPackageName() {
        return this.packageName;
    }

    // A stored record is saved; otherwise rows matching its package and activity are deleted.
    public void saveTo(ContentTable table) {
        // A row id other than -1 marks a record that is already in the table.
        if (-1 != getRowId()) {
            table.update(this);
            return;
        }
        HashMap<String, String> where = new HashMap<>();
        // Empty fields are left out of the filter, so a record with only a package name matches
        // every activity of that package.
        if (!TextUtils.isEmpty(this.packageName)) {
            where.put("packageName", this.packageName);
        }
        if (!TextUtils.isEmpty(this.activityName)) {
            where.put("activityName", this.activityName);
        }
        table.deleteWhere(where);
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }
}
