/*
 * Base for results that are parsed from a response and also stored as a database row. It adds the
 * _id primary key and the creation and modification timestamps to the table, reads them back from
 * a cursor, and stamps them when values are written. putValues treats a write as an insert unless
 * markUpdate was called first. readJson only keeps the object, and subclasses build on it.
 */
package d.b.a.request;

import android.content.ContentValues;
import android.database.Cursor;

import d.b.a.AppListResult;
import app.core.framework.db.DatabaseRecord;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseModel implements AppListResult, DatabaseRecord {
    private long dateCreated = 0;
    private long dateModified = 0;
    /**
     * 是否强制更新
     */
    private boolean forceUpdate = false;
    private JSONObject json = null;
    /**
     * -1 until readCursor loads the id of a stored row.
     */
    private long rowId = -1;
    /**
     * ApiRequest.onResponse fills this with the raw body text.
     */
    private String responseText = "";

    public BaseModel() {
    }

    /**
     * Copies row id, timestamps, JSON and raw text; the pending-update flag is not copied, so the
     * copy's next putValues writes as an insert.
     */
    public BaseModel(BaseModel baseModel) {
        this.rowId = baseModel.rowId;
        this.dateCreated = baseModel.dateCreated;
        this.dateModified = baseModel.dateModified;
        this.json = baseModel.json;
        this.responseText = baseModel.responseText;
    }

    /**
     * 创建表结构
     */
    @Override
    public void appendColumns(ArrayList<String> columns) {
        // readCursor reads back these column names; if a subclass overrides getIdColumnName, the
        // key column here changes with it.
        columns.add(getIdColumnName() + " INTEGER PRIMARY KEY");
        columns.add("date_created NUMERIC");
        columns.add("date_modified NUMERIC");
    }

    /**
     * 从游标读取主键和时间
     */
    @Override
    public void readCursor(Cursor cursor) {
        // The values are read by column name, so the cursor must include the _id, date_created and
        // date_modified columns.
        this.rowId = cursor.getLong(cursor.getColumnIndex(getIdColumnName()));
        this.dateCreated = cursor.getLong(cursor.getColumnIndex("date_created"));
        this.dateModified = cursor.getLong(cursor.getColumnIndex("date_modified"));
    }

    @Override
    public String getIdColumnName() {
        return "_id";
    }

    @Override
    public void markUpdate() {
        this.forceUpdate = true;
    }

    @Override
    public boolean shouldProcess(XmlParser parser) {
        return true;
    }

    /**
     * 插入时更新创建时间等
     */
    @Override
    public void putValues(ContentValues contentValues) {
        // Example: markUpdate, then putValues at time 1000, writes only date_modified=1000 and
        // clears the flag; the next putValues without markUpdate writes date_created and
        // date_modified, both set to the new time.
        boolean isUpdate = this.forceUpdate;
        long currentTimeMillis = System.currentTimeMillis();
        if (isUpdate) {
            this.dateModified = currentTimeMillis;
            contentValues.put("date_modified", Long.valueOf(currentTimeMillis));
            this.forceUpdate = false;
        } else {
            this.dateCreated = currentTimeMillis;
            contentValues.put("date_created", Long.valueOf(currentTimeMillis));
            // On insert, the modification time is set equal to the creation time.
            long created = this.dateCreated;
            this.dateModified = created;
            contentValues.put("date_modified", Long.valueOf(created));
        }
    }

    @Override
    public boolean readJson(JSONObject json) {
        // Null reports failure, which ApiRequest records as an unsuccessful response, and any
        // earlier JSON is kept.
        if (null == json) {
            return false;
        }
        this.json = json;
        return true;
    }

    @Override
    public boolean readJsonArray(JSONArray array) {
        return false;
    }

    @Override
    public long getRowId() {
        return this.rowId;
    }

    public long getDateModified() {
        return this.dateModified;
    }

    public JSONObject getJson() {
        return this.json;
    }

    void setResponseText(String text) {
        this.responseText = text;
    }
}
