/*
 * Creates and migrates the SQLite schema for downloads: onCreate runs onUpgrade from version 0 to
 * 1, and onUpgrade replays upgradeStep once for each version after the old one. The only step
 * drops and recreates the downloads and request_headers tables, so every replay of it discards
 * stored rows.
 */
package com.zalveno.download.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DownloadDatabaseHelper extends SQLiteOpenHelper {
    public DownloadDatabaseHelper(Context context) {
        super(context, "dwnloads.db", null, 1);
    }

    private void createDownloadsTable(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS downloads");
            db.execSQL("CREATE TABLE downloads(_id INTEGER PRIMARY KEY AUTOINCREMENT,uri TEXT, method INTEGER, no_integrity BOOLEAN, hint TEXT, _data TEXT, destination INTEGER, control INTEGER, status INTEGER, numfailed INTEGER, lastmod BIGINT, notificationpackage TEXT, cookiedata TEXT, useragent TEXT, total_bytes INTEGER, current_bytes INTEGER, etag TEXT, title TEXT, errorMsg TEXT, deleted BOOLEAN NOT NULL DEFAULT 0,description TEXT);");
        } catch (SQLException e) {
            // Logs and then rethrows, so a failed create still aborts opening the database.
            Log.e("DownloadDatabaseHelper", "couldn't create table in downloads database");
            throw e;
        }
    }

    private void createRequestHeadersTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS request_headers");
        db.execSQL("CREATE TABLE request_headers(id INTEGER PRIMARY KEY AUTOINCREMENT,download_id INTEGER NOT NULL,header TEXT NOT NULL,value TEXT NOT NULL);");
    }

    /**
     * Only step 1 is known, so a target above 1 runs step 1 when starting from 0 and then throws
     * at step 2.
     */
    private void upgradeStep(SQLiteDatabase db, int version) {
        if (version != 1) {
            throw new IllegalStateException("Don't know how to upgrade to " + version);
        }
        createDownloadsTable(db);
        createRequestHeadersTable(db);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onCreate(SQLiteDatabase db) {
        onUpgrade(db, 0, 1);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade rebuilds the schema from version 0
        if (oldVersion > newVersion) {
            oldVersion = 0;
        }
        // Steps run in ascending order from oldVersion + 1 up to newVersion; for example (3, 1)
        // becomes (0, 1), step 1 runs, then 2 exceeds 1 and the loop returns.
        while (true) {
            oldVersion++;
            if (oldVersion > newVersion) {
                return;
            }
            upgradeStep(db, oldVersion);
        }
    }
}
