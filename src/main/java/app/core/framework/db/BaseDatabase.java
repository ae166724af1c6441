package app.core.framework.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A SQLite database of named ContentTables. Subclasses register their tables in the constructor;
 * a new database gets every table created, and schema upgrades are up to the subclass.
 */
public class BaseDatabase extends SQLiteOpenHelper {
    private final Map<String, ContentTable> tables = new LinkedHashMap<String, ContentTable>();

    public BaseDatabase(Context context, String name, int version) {
        super(context, name, null, version);
    }

    public void addTable(String name, ContentTable table) {
        tables.put(name, table);
    }

    /**
     * Null for a name that was never added.
     */
    public ContentTable getTable(String name) {
        return tables.get(name);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (ContentTable table : tables.values()) {
            db.execSQL(table.getCreateSql());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
