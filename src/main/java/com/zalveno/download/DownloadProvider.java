package com.zalveno.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zalveno.download.db.DownloadDatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds dwnloads.db for DownloadManager and the download service (authority
 * "<package>.downloads"): downloads, downloads/#, downloads/#/headers. Each insert starts the
 * download service (the app's service for ACTION_RUN_DOWNLOADS).
 */
public class DownloadProvider extends ContentProvider {
    public static final String ACTION_RUN_DOWNLOADS = "com.zalveno.action.RUN_DOWNLOADS";

    private static final int DOWNLOADS = 1;
    private static final int DOWNLOAD_ID = 2;
    private static final int DOWNLOAD_HEADERS = 3;

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private DownloadDatabaseHelper helper;

    @Override
    public boolean onCreate() {
        String authority = getContext().getPackageName() + ".downloads";
        matcher.addURI(authority, "downloads", DOWNLOADS);
        matcher.addURI(authority, "downloads/#", DOWNLOAD_ID);
        matcher.addURI(authority, "downloads/#/headers", DOWNLOAD_HEADERS);
        helper = new DownloadDatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (matcher.match(uri) != DOWNLOADS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues row = new ContentValues(values);
        List<String> headers = new ArrayList<String>();
        for (String key : values.keySet()) {
            if (key.startsWith(DownloadManager.HEADER_PREFIX)) {
                headers.add(values.getAsString(key));
                row.remove(key);
            }
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        long id;
        db.beginTransaction();
        try {
            id = db.insert("downloads", null, row);
            for (String line : headers) {
                int colon = line.indexOf(':');
                ContentValues header = new ContentValues();
                header.put("download_id", id);
                header.put("header", line.substring(0, colon).trim());
                header.put("value", line.substring(colon + 1).trim());
                db.insert("request_headers", null, header);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Context context = getContext();
        context.startService(new Intent(ACTION_RUN_DOWNLOADS).setPackage(context.getPackageName()));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        switch (matcher.match(uri)) {
            case DOWNLOADS:
                return db.query("downloads", projection, selection, selectionArgs, null, null, sortOrder);
            case DOWNLOAD_ID:
                return db.query("downloads", projection, "_id=?", new String[]{uri.getLastPathSegment()},
                        null, null, sortOrder);
            case DOWNLOAD_HEADERS:
                return db.query("request_headers", projection, "download_id=?",
                        new String[]{uri.getPathSegments().get(1)}, null, null, null);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (matcher.match(uri) != DOWNLOAD_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return helper.getWritableDatabase().update("downloads", values, "_id=?",
                new String[]{uri.getLastPathSegment()});
    }

    /** Deletes one download: its file (finished or partial), its headers and its row. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (matcher.match(uri) != DOWNLOAD_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String[] id = new String[]{uri.getLastPathSegment()};
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.query("downloads", new String[]{"_data"}, "_id=?", id, null, null, null);
        try {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                new File(cursor.getString(0)).delete();
            }
        } finally {
            cursor.close();
        }
        db.delete("request_headers", "download_id=?", id);
        return db.delete("downloads", "_id=?", id);
    }
}
