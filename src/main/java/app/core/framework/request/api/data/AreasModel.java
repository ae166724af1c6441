package app.core.framework.request.api.data;

import android.content.ContentValues;
import android.database.Cursor;

import d.b.a.request.BaseModel;

import java.util.ArrayList;

/**
 * A province, city or district (level 1 to 3) of the "areas" table of AreasDatabase; top level
 * areas have parent id 0.
 */
public class AreasModel extends BaseModel {
    private int id;
    private int parentId;
    private int level;
    private String name;

    /**
     * Id of the "automatic" choice that stands for the located city; no area has it. Saved as the
     * parent id, it makes the weather item's label read "自动" (AnimLocationWeather).
     */
    public static int getAutoId() {
        return -1000;
    }

    @Override
    public void appendColumns(ArrayList<String> columns) {
        super.appendColumns(columns);
        columns.add("id INTEGER");
        columns.add("parentId INTEGER");
        columns.add("level INTEGER");
        columns.add("name TEXT");
    }

    @Override
    public void putValues(ContentValues values) {
        super.putValues(values);
        values.put("id", id);
        values.put("parentId", parentId);
        values.put("level", level);
        values.put("name", name);
    }

    @Override
    public void readCursor(Cursor cursor) {
        super.readCursor(cursor);
        id = cursor.getInt(cursor.getColumnIndex("id"));
        parentId = cursor.getInt(cursor.getColumnIndex("parentId"));
        level = cursor.getInt(cursor.getColumnIndex("level"));
        name = cursor.getString(cursor.getColumnIndex("name"));
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParentId() {
        return parentId;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The name, as the location wheels show each area.
     */
    @Override
    public String toString() {
        return name;
    }
}
