/*
 * Opens the "dlbdb" database at version 9 and registers six tables, each mapped to a model class.
 * On upgrade it brings an older schema forward step by step. Each step either creates a table from
 * its registered SQL or adds columns with ALTER TABLE. Two of the three column steps first check a
 * marker column, so running them again does not fail. onUpgrade picks which steps to run from the
 * old version alone.
 */
package app.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.data.RecordItem;
import app.core.framework.db.BaseDatabase;
import app.core.framework.db.ContentTable;
import app.store.core.net.api.response.AppBlackWhiteListResult;
import lib.base.data.request.market.app.BatchCheckUpdateResult.BatchCheckUpdateModel;
import app.core.data.net.api.model.content.ContentItem;
import sdk.common.net.protocol.api.model.CategoryModel.ContentProvider;

public class DlbDatabase extends BaseDatabase {
    public DlbDatabase(Context context) {
        super(context, "dlbdb", 9);
        addTable("LocalApp", new ContentTable("LocalApp", LocalApp.class, this));
        addTable("Menu", new ContentTable("Menu", ContentProvider.class, this));
        addTable("BatchCheckUpdate", new ContentTable("BatchCheckUpdate", BatchCheckUpdateModel.class, this));
        addTable("ContentOnDesk", new ContentTable("ContentOnDesk", ContentItem.class, this));
        addTable("HFRecordContent", new ContentTable("HFRecordContent", RecordItem.class, this));
        addTable("AppWhiteBlackList", new ContentTable("AppWhiteBlackList", AppBlackWhiteListResult.class, this));
    }

    /**
     * Runs the create SQL of each named table. Names that are not registered, or whose table has
     * no SQL, are skipped without error.
     */
    private void executeTableSql(SQLiteDatabase database, String[] tables) {
        for (int i = 0; i < tables.length; i++) {
            ContentTable table = getTable(tables[i]);
            if (table != null) {
                String sql = table.getCreateSql();
                if (sql != null) {
                    database.execSQL(sql);
                }
            }
        }
    }

    private void migrateMenu(SQLiteDatabase database) {
        executeTableSql(database, new String[]{"Menu"});
    }

    private void addDateColumns(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE Menu ADD COLUMN date_created NUMERIC;");
        database.execSQL("ALTER TABLE Menu ADD COLUMN date_modified NUMERIC;");
        database.execSQL("ALTER TABLE LocalApp ADD COLUMN date_created NUMERIC;");
        database.execSQL("ALTER TABLE LocalApp ADD COLUMN date_modified NUMERIC;");
    }

    private void migrateBatchCheckUpdate(SQLiteDatabase database) {
        executeTableSql(database, new String[]{"BatchCheckUpdate"});
    }

    /**
     * Guarded by orderNum alone, although showNotifyIcon is added in the same step. Existing rows
     * take orderNum from dateAdded, so their earlier order by add time is kept. Any failure is
     * printed and swallowed, and the upgrade carries on.
     */
    private void addOrderColumns(SQLiteDatabase database) {
        try {
            if (!columnExists(database, "LocalApp", "orderNum")) {
                database.execSQL("ALTER TABLE LocalApp ADD COLUMN orderNum NUMERIC;");
                database.execSQL("ALTER TABLE LocalApp ADD COLUMN showNotifyIcon NUMERIC;");
                database.execSQL("update LocalApp set orderNum = dateAdded");
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    private void migrateContentOnDesk(SQLiteDatabase database) {
        executeTableSql(database, new String[]{"ContentOnDesk"});
    }

    private void migrateHFRecordContent(SQLiteDatabase database) {
        executeTableSql(database, new String[]{"HFRecordContent"});
    }

    private void migrateAppWhiteBlackList(SQLiteDatabase database) {
        executeTableSql(database, new String[]{"AppWhiteBlackList"});
    }

    /**
     * Each table is checked by one column only; the other columns of that table are assumed to
     * have been added with it.
     */
    private void addFlashSaleColumns(SQLiteDatabase database) {
        if (!columnExists(database, "Menu", "flashsale_starttime")) {
            database.execSQL("ALTER TABLE Menu ADD COLUMN flashsale_starttime NUMERIC;");
            database.execSQL("ALTER TABLE Menu ADD COLUMN flashsale_endtime NUMERIC;");
            database.execSQL("ALTER TABLE Menu ADD COLUMN background TEXT;");
        }
        if (!columnExists(database, "ContentOnDesk", "is_flashsale")) {
            database.execSQL("ALTER TABLE ContentOnDesk ADD COLUMN is_flashsale TEXT;");
            database.execSQL("ALTER TABLE ContentOnDesk ADD COLUMN flashsale_starttime NUMERIC;");
            database.execSQL("ALTER TABLE ContentOnDesk ADD COLUMN flashsale_endtime NUMERIC;");
        }
        if (!columnExists(database, "HFRecordContent", "is_flashsale")) {
            database.execSQL("ALTER TABLE HFRecordContent ADD COLUMN is_flashsale TEXT;");
            database.execSQL("ALTER TABLE HFRecordContent ADD COLUMN flashsale_starttime NUMERIC;");
            database.execSQL("ALTER TABLE HFRecordContent ADD COLUMN flashsale_endtime NUMERIC;");
        }
    }

    /**
     * Reads at most one row just to learn the table's column names, which also works on an empty
     * table. Any Exception, such as a missing table, yields false. The table name is placed
     * directly into the SQL text, so it must be a plain table name.
     */
    public boolean columnExists(SQLiteDatabase database, String tableName, String columnName) {
        Cursor cursor = null;
        boolean exists = false;
        try {
            cursor = database.rawQuery("Select * from " + tableName + " limit 1", null);
            if (cursor.getColumnIndex(columnName) != -1) {
                exists = true;
            }
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        } catch (Exception e2) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e3) {
                }
            }
        } catch (Throwable th) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e4) {
                }
            }
            // Throwables that are not Exceptions are rethrown after the cursor is closed.
            throw th;
        }
        return exists;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The base class upgrade runs before these steps.
        super.onUpgrade(db, oldVersion, newVersion);
        // Cases fall through so an old database runs every later migration in order.
        switch (oldVersion) {
            // Example: an old version of 4 runs addOrderColumns, then the ContentOnDesk,
            // HFRecordContent and AppWhiteBlackList table steps, then addFlashSaleColumns. An old
            // version of 9, or any value outside 1 to 8, runs nothing here.
            case 1:
                migrateMenu(db);
            case 2:
                addDateColumns(db);
            case 3:
                migrateBatchCheckUpdate(db);
            case 4:
                addOrderColumns(db);
            case 5:
                migrateContentOnDesk(db);
            case 6:
                migrateHFRecordContent(db);
            case 7:
                migrateAppWhiteBlackList(db);
            case 8:
                // A database at version 8 starts here and gets only the flash-sale columns.
                addFlashSaleColumns(db);
                break;
            default:
                break;
        }
    }
}
