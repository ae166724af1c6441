/*
 * Wraps the ResultContent table of the media manager. Static helpers replace, save, update, delete
 * and query records, and each instance carries one search result between the database and
 * SearchDataManager. replaceAll and saveOne both identify a record by the pair of packName and
 * name. showType is set by the caller and stored with the other columns, while isCached checks the
 * installed state live rather than reading it from a column.
 */
package app.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalveno.qdguanghan.activity.Wellenia;

import app.data.LocalAppManager;
import app.core.framework.db.ContentTable;
import app.core.framework.db.DatabaseRecord;
import d.b.a.request.BaseModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A search result stored in the "ResultContent" table of WelleniaDatabase. contentId and sortOrder
 * have no columns, so records read back from the table carry "" and 0.
 */
public class ResultContent extends BaseModel {
    private String contentId;
    /**
     * Stays -1 until set; findNewRecords treats only the value 1 as new.
     */
    private int isNew;
    /**
     * Kept in a TEXT column, so queryRecords orders it as text.
     */
    private String lastUpdateTime;
    private String name;
    private String packName;
    private String pinyin;
    private String showType;
    private int sortOrder;
    private String type;

    public ResultContent() {
        this.isNew = -1;
        this.lastUpdateTime = "";
        this.contentId = "";
        this.name = "";
        this.type = "";
        this.showType = "";
        this.packName = "";
        this.pinyin = "";
        this.sortOrder = 0;
    }

    private static ContentTable dao() {
        return Wellenia.getInstance().getMediaManager().getTable("ResultContent");
    }

    public static void replaceAll(List<ResultContent> l) {
        // The builder reuses one map and clears it on every call, so each returned map is valid
        // only until the next record is built. Each record is described to replaceRecords by its
        // packName and name only.
        dao().replaceRecords(l, new ContentTable.ValuesBuilder() {
            Map<String, String> values = new HashMap();

            @Override
            public Map<String, String> buildValues(DatabaseRecord m) {
                this.values.clear();
                this.values.put("packName", ((ResultContent) m).getPackName());
                this.values.put("name", ((ResultContent) m).getName());
                return this.values;
            }
        });
    }

    public static void saveOne(ResultContent item) {
        HashMap<String, String> where = new HashMap<>();
        where.put("packName", item.getPackName());
        where.put("name", item.getName());
        // Uses the same packName and name pair as replaceAll, so both helpers identify a record
        // the same way.
        dao().replaceRecord(item, where);
    }

    public static void updateAllIsNew(int isNew) {
        ContentValues values = new ContentValues();
        values.put("isNew", Integer.valueOf(isNew));
        // Passes no where clause and no arguments, so the update is not limited by any condition.
        dao().updateWhere(values, null, null);
    }

    public static void deleteByPackName(String packName) {
        HashMap<String, String> where = new HashMap<>();
        where.put("packName", packName);
        dao().deleteWhere(where);
    }

    public static List<ResultContent> queryRecords(String where, String[] args) {
        // The raw where text and bind arguments are passed through unchanged; for example,
        // SearchDataManager passes "name = ?" with the keyword as its argument.
        return (List<ResultContent>) dao().query(where, args, "lastUpdateTime DESC");
    }

    public static List<ResultContent> findNewRecords() {
        HashMap<String, String> where = new HashMap<>();
        where.put("isNew", "1");
        // The filter compares isNew with the string "1".
        return (List<ResultContent>) dao().query(where);
    }

    public String getShowType() {
        return this.showType;
    }

    /**
     * Not stored. Each call asks LocalAppManager whether the package is installed, so the answer
     * can change between calls.
     */
    public boolean isCached() {
        return LocalAppManager.isAppInstalled(this.packName);
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setIsNew(int isNew) {
        this.isNew = isNew;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    @Override
    public void appendColumns(ArrayList<String> columns) {
        super.appendColumns(columns);
        // Names and types here must match putValues and readCursor.
        columns.add("isNew NUMERIC");
        columns.add("lastUpdateTime TEXT");
        columns.add("name TEXT");
        columns.add("type TEXT");
        columns.add("showType TEXT");
        columns.add("packName TEXT");
        columns.add("pinyin TEXT");
    }

    @Override
    public void putValues(ContentValues values) {
        super.putValues(values);
        values.put("isNew", Integer.valueOf(this.isNew));
        values.put("lastUpdateTime", this.lastUpdateTime);
        values.put("name", this.name);
        values.put("type", this.type);
        values.put("showType", this.showType);
        values.put("packName", this.packName);
        values.put("pinyin", this.pinyin);
    }

    @Override
    public void readCursor(Cursor cursor) {
        super.readCursor(cursor);
        this.isNew = cursor.getInt(cursor.getColumnIndex("isNew"));
        this.lastUpdateTime = cursor.getString(cursor.getColumnIndex("lastUpdateTime"));
        this.name = cursor.getString(cursor.getColumnIndex("name"));
        this.type = cursor.getString(cursor.getColumnIndex("type"));
        this.showType = cursor.getString(cursor.getColumnIndex("showType"));
        this.packName = cursor.getString(cursor.getColumnIndex("packName"));
        this.pinyin = cursor.getString(cursor.getColumnIndex("pinyin"));
    }

    @Override
    public boolean readJson(JSONObject jsonObject) {
        // JSON is not parsed; fields come only from the setters or a cursor.
        return false;
    }

    public String getContentId() {
        return this.contentId;
    }

    public String getName() {
        return this.name;
    }

    public String getType() {
        return this.type;
    }

    public int getSortOrder() {
        return this.sortOrder;
    }

    public String getPackName() {
        return this.packName;
    }
}
