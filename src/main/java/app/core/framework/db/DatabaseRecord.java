package app.core.framework.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * A row of a ContentTable: it names its columns, writes its values and reads itself back.
 */
public interface DatabaseRecord {
    void appendColumns(ArrayList<String> columns);

    void readCursor(Cursor cursor);

    String getIdColumnName();

    void markUpdate();

    void putValues(ContentValues contentValues);

    long getRowId();
}
