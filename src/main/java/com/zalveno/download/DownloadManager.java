package com.zalveno.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.zalveno.download.useragent.UserAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Queues HTTP downloads as rows of the download provider (dwnloads.db) and reads them back. The
 * download service runs the queued rows and, when one ends, broadcasts ACTION_DOWNLOAD_COMPLETE
 * with EXTRA_DOWNLOAD_ID. Cursors hold the table's own columns and status codes (190 pending,
 * 192 running, 198 no space, 200 done, 4xx failed).
 */
public class DownloadManager {
    public static final String ACTION_DOWNLOAD_COMPLETE = "com.zalveno.action.DOWNLOAD_COMPLETE";
    public static final String EXTRA_DOWNLOAD_ID = "zalveno_extra_download_id";

    public static final int STATUS_PENDING = 190;
    public static final int STATUS_RUNNING = 192;
    public static final int STATUS_INSUFFICIENT_SPACE_ERROR = 198;
    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_FILE_ERROR = 492;
    public static final int STATUS_UNHANDLED_HTTP_CODE = 494;
    public static final int STATUS_HTTP_DATA_ERROR = 495;

    /** Prefix of the ContentValues keys that carry request headers ("Name: value") on insert. */
    static final String HEADER_PREFIX = "http_header_";

    private final ContentResolver resolver;
    private final String packageName;
    private final Uri downloadsUri;

    public DownloadManager(ContentResolver resolver, String packageName) {
        this.resolver = resolver;
        this.packageName = packageName;
        this.downloadsUri = getDownloadsUri(packageName);
    }

    /** The provider's table of downloads for the app packageName. */
    public static Uri getDownloadsUri(String packageName) {
        return Uri.parse("content://" + packageName + ".downloads/downloads");
    }

    /** Queues the request; returns the id of its row. */
    public long enqueue(Request request) {
        ContentValues values = new ContentValues();
        values.put("uri", request.url);
        if (request.destinationUri != null) {
            values.put("hint", request.destinationUri.toString());
        }
        values.put("status", STATUS_PENDING);
        values.put("notificationpackage", packageName);
        values.put("useragent", UserAgent.USER_AGENT);
        values.put("description", request.extras);
        values.put("current_bytes", 0);
        values.put("total_bytes", -1);
        values.put("lastmod", System.currentTimeMillis());
        for (int i = 0; i < request.headers.size(); i++) {
            values.put(HEADER_PREFIX + i, request.headers.get(i));
        }
        Uri row = resolver.insert(downloadsUri, values);
        return ContentUris.parseId(row);
    }

    public Cursor query(Query query) {
        if (query.id != -1) {
            return resolver.query(ContentUris.withAppendedId(downloadsUri, query.id), null, null, null, null);
        }
        return resolver.query(downloadsUri, null, null, null, null);
    }

    /** Stops the download if it runs and deletes its row and its file; returns the rows removed. */
    public int remove(long id) {
        return resolver.delete(ContentUris.withAppendedId(downloadsUri, id), null, null);
    }

    public static class Request {
        private final String url;
        private final List<String> headers = new ArrayList<String>();
        private Uri destinationUri;
        private String extras;

        public Request(String url) {
            this.url = url;
        }

        public Request addRequestHeader(String header, String value) {
            headers.add(header + ": " + value);
            return this;
        }

        /** A file: URI to save to; without one the service picks a file in the app's storage. */
        public Request setDestinationUri(Uri uri) {
            this.destinationUri = uri;
            return this;
        }

        public Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File base = Environment.getExternalStoragePublicDirectory(dirType);
            this.destinationUri = Uri.withAppendedPath(Uri.fromFile(base), subPath);
            return this;
        }

        /** Caller's own text kept with the download (in the row's description). */
        public Request setExtras(String extras) {
            this.extras = extras;
            return this;
        }
    }

    public static class Query {
        private long id = -1;

        public Query setFilterById(long id) {
            this.id = id;
            return this;
        }
    }
}
