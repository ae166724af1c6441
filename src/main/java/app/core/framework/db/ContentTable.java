package app.core.framework.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One table of a BaseDatabase. Every row is a record of one class: the record names the columns
 * (appendColumns), writes its values (putValues) and reads itself back (readCursor). Conditions
 * given as a map are column = value pairs joined with AND; all values go in as parameters.
 */
public class ContentTable<T extends DatabaseRecord> {

    /**
     * Gives, for each record of replaceRecords, the column = value pairs that find its stored row.
     */
    public interface ValuesBuilder {
        Map<String, String> buildValues(DatabaseRecord record);
    }

    private final String name;
    private final Class<T> recordClass;
    private final BaseDatabase database;

    public ContentTable(String name, Class<T> recordClass, BaseDatabase database) {
        this.name = name;
        this.recordClass = recordClass;
        this.database = database;
    }

    /**
     * The CREATE TABLE statement built from a fresh record's columns.
     */
    public String getCreateSql() {
        ArrayList<String> columns = new ArrayList<String>();
        newRecord().appendColumns(columns);
        return "CREATE TABLE IF NOT EXISTS " + name + " (" + TextUtils.join(", ", columns) + ");";
    }

    private SQLiteDatabase db() {
        return database.getWritableDatabase();
    }

    private T newRecord() {
        try {
            Constructor<T> constructor = recordClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot create a " + recordClass.getName(), e);
        }
    }

    private static String whereOf(Map<String, String> where) {
        if (where == null || where.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String column : where.keySet()) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            sb.append(column).append("=?");
        }
        return sb.toString();
    }

    private static String[] argsOf(Map<String, String> where) {
        if (where == null || where.isEmpty()) {
            return null;
        }
        return where.values().toArray(new String[0]);
    }

    private static String idWhere(DatabaseRecord record) {
        return record.getIdColumnName() + "=" + record.getRowId();
    }

    // ---- reading ----

    public List<T> query(String where, String[] args, String orderBy) {
        List<T> records = new ArrayList<T>();
        Cursor cursor = db().query(name, null, where, args, null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                T record = newRecord();
                record.readCursor(cursor);
                records.add(record);
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    public List<T> query(String where, String[] args) {
        return query(where, args, null);
    }

    public List<T> query(Map<String, String> where) {
        return query(whereOf(where), argsOf(where), null);
    }

    public List<T> queryAll(String orderBy) {
        return query(null, null, orderBy);
    }

    public List<T> queryAll() {
        return query(null, null, null);
    }

    // ---- writing ----

    /**
     * Returns the new row id, or -1 when the insert failed.
     */
    public long insert(DatabaseRecord record) {
        ContentValues values = new ContentValues();
        record.putValues(values);
        return db().insert(name, null, values);
    }

    /**
     * Updates the stored row of a record read from this table (found by its row id); only
     * date_modified of the dates changes.
     */
    public int update(DatabaseRecord record) {
        ContentValues values = new ContentValues();
        record.markUpdate();
        record.putValues(values);
        return db().update(name, values, idWhere(record), null);
    }

    /**
     * Writes the record over every row matching the condition.
     */
    public int update(DatabaseRecord record, Map<String, String> where) {
        return update(record, whereOf(where), argsOf(where));
    }

    private int update(DatabaseRecord record, String where, String[] args) {
        ContentValues values = new ContentValues();
        record.markUpdate();
        record.putValues(values);
        return db().update(name, values, where, args);
    }

    public int updateWhere(ContentValues values, String where, String[] args) {
        return db().update(name, values, where, args);
    }

    /**
     * Updates the rows matching where and args, or inserts the record when none matches.
     */
    public void save(DatabaseRecord record, String where, String[] args) {
        Cursor cursor = db().query(name, null, where, args, null, null, null);
        boolean exists;
        try {
            exists = cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
        if (exists) {
            update(record, where, args);
        } else {
            insert(record);
        }
    }

    /**
     * Stores the record as the row whose column equals value: updated when there is one,
     * inserted otherwise.
     */
    public void insert(DatabaseRecord record, String column, String value) {
        save(record, column + "=?", new String[]{value});
    }

    /**
     * Stores the record as the rows matching the condition: updated when there are any, inserted
     * otherwise.
     */
    public void replaceRecord(DatabaseRecord record, Map<String, String> where) {
        save(record, whereOf(where), argsOf(where));
    }

    /**
     * replaceRecord for each record, with the condition the builder gives for it, in one
     * transaction.
     */
    public void replaceRecords(List<? extends DatabaseRecord> records, ValuesBuilder builder) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (DatabaseRecord record : records) {
                replaceRecord(record, builder.buildValues(record));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Makes the table hold exactly these records.
     */
    public void setItems(List<? extends DatabaseRecord> records) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            clear();
            for (DatabaseRecord record : records) {
                insert(record);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public int deleteWhere(String where, String[] args) {
        return db().delete(name, where, args);
    }

    public int deleteWhere(Map<String, String> where) {
        return deleteWhere(whereOf(where), argsOf(where));
    }

    public int clear() {
        return deleteWhere((String) null, null);
    }
}
