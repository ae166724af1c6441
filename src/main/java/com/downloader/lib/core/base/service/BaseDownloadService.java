/*
 * Control runs from onCreate and each start into scheduleQueued, which queues each row id once on
 * a single worker thread. There runDownload claims the row, calls fetch for the bytes and records
 * the outcome. The scheduled set is read and changed only on the main thread, because each task
 * posts its removal back through mainHandler. Whenever an update finds no row, the work ends
 * without a broadcast.
 */
package com.downloader.lib.core.base.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.zalveno.download.DownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the downloads that DownloadManager queues: on creation and on each start it takes the
 * rows still to do (pending, or left running by an earlier process) and fetches them one after
 * another on a worker thread, writing the file, the byte counts and the final status into the
 * row. Each finished row is announced by DownloadManager.ACTION_DOWNLOAD_COMPLETE to the app that
 * queued it. The service stops itself once nothing is left.
 */
public class BaseDownloadService extends Service {
    private static final String TAG = "BaseDownloadService";
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Ids queued on the worker and not yet finished. It keeps a row from being fetched twice when
     * several starts see it still pending or running.
     */
    private final Set<Long> scheduled = new HashSet<Long>();
    private ExecutorService worker;
    private Handler mainHandler;
    private Uri downloadsUri;
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A single thread, so downloads run one at a time in id order.
        worker = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        downloadsUri = DownloadManager.getDownloadsUri(getPackageName());
        scheduleQueued();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept for the final stopSelf: stopSelf(id) stops the service only when no later start has
        // arrived, so a newer request is not lost.
        lastStartId = startId;
        // Service's default onStartCommand calls onStart, so scheduleQueued has already run and
        // the emptiness test sees the rows it just queued.
        int result = super.onStartCommand(intent, flags, startId);
        if (scheduled.isEmpty()) {
            stopSelf(startId);
        }
        return result;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        scheduleQueued();
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts the running fetch, which then returns 0. Its row stays running
        // and is picked up on the next creation.
        worker.shutdownNow();
        super.onDestroy();
    }

    private void scheduleQueued() {
        Cursor cursor = getContentResolver().query(downloadsUri, new String[]{"_id"}, "status=? OR status=?",
                new String[]{String.valueOf(DownloadManager.STATUS_PENDING),
                        String.valueOf(DownloadManager.STATUS_RUNNING)}, "_id");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                final long id = cursor.getLong(0);
                // add returns false for an id already queued, so a repeated start adds no second
                // task.
                if (scheduled.add(id)) {
                    worker.execute(new Runnable() {
                        @Override
                        public void run() {
                            runDownload(id);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    scheduled.remove(id);
                                    if (scheduled.isEmpty()) {
                                        stopSelf(lastStartId);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        } finally {
            cursor.close();
        }
    }

    private void runDownload(long id) {
        ContentResolver resolver = getContentResolver();
        Uri row = ContentUris.withAppendedId(downloadsUri, id);
        String url;
        String hint;
        String userAgent;
        String notifyPackage;
        Cursor cursor = resolver.query(row, null, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            // A row deleted before its turn is skipped with no update or broadcast.
            if (!cursor.moveToFirst()) {
                return;
            }
            url = cursor.getString(cursor.getColumnIndex("uri"));
            hint = cursor.getString(cursor.getColumnIndex("hint"));
            userAgent = cursor.getString(cursor.getColumnIndex("useragent"));
            notifyPackage = cursor.getString(cursor.getColumnIndex("notificationpackage"));
        } finally {
            cursor.close();
        }

        File target;
        if (hint != null) {
            target = new File(Uri.parse(hint).getPath());
        } else {
            File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            String name = Uri.parse(url).getLastPathSegment();
            target = new File(dir != null ? dir : getFilesDir(), name != null ? name : "download_" + id);
        }
        ContentValues values = new ContentValues();
        values.put("status", DownloadManager.STATUS_RUNNING);
        values.put("_data", target.getPath());
        values.put("current_bytes", 0);
        values.put("lastmod", System.currentTimeMillis());
        // Claims the row and records the path; 0 updated rows means the row was removed meanwhile.
        if (resolver.update(row, values, null, null) == 0) {
            return;
        }

        int status = fetch(url, userAgent, row, target);
        if (status == 0) {
            // Removed while running, or the service is going away: the row is gone or will be
            // taken up again on the next start.
            target.delete();
            return;
        }
        // A failed download leaves no partial file behind.
        if (status != DownloadManager.STATUS_SUCCESS) {
            target.delete();
        }
        values = new ContentValues();
        values.put("status", status);
        values.put("lastmod", System.currentTimeMillis());
        // The row vanished while its final status was being written, so the file has no owner and
        // is deleted.
        if (resolver.update(row, values, null, null) == 0) {
            target.delete();
            return;
        }
        Log.i(TAG, "download " + id + " ended with status " + status + ": " + url);
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        done.setPackage(notifyPackage != null ? notifyPackage : getPackageName());
        sendBroadcast(done);
    }

    /**
     * Fetches url into target and returns the final status, or 0 when the row was removed or the
     * worker interrupted.
     */
    private int fetch(String url, String userAgent, Uri row, File target) {
        ContentResolver resolver = getContentResolver();
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("User-Agent", userAgent);
            // Extra request headers sit under the row's "headers" sub-path as header/value rows.
            Cursor headers = resolver.query(Uri.withAppendedPath(row, "headers"), null, null, null, null);
            if (headers != null) {
                while (headers.moveToNext()) {
                    conn.addRequestProperty(headers.getString(headers.getColumnIndex("header")),
                            headers.getString(headers.getColumnIndex("value")));
                }
                headers.close();
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "HTTP " + code + " for " + url);
                // Codes 400 to 599 are stored as the status itself, so 404 becomes 404; any other
                // code, such as a 3xx, becomes STATUS_UNHANDLED_HTTP_CODE.
                return code >= 400 && code < 600 ? code : DownloadManager.STATUS_UNHANDLED_HTTP_CODE;
            }
            // getContentLength gives -1 when the server sends no length, which skips the space
            // check.
            long total = conn.getContentLength();
            File dir = target.getAbsoluteFile().getParentFile();
            dir.mkdirs();
            // mkdirs runs first because getUsableSpace returns 0 for a path that does not exist.
            if (total > 0 && dir.getUsableSpace() < total) {
                return DownloadManager.STATUS_INSUFFICIENT_SPACE_ERROR;
            }
            try {
                out = new FileOutputStream(target);
            } catch (IOException e) {
                Log.w(TAG, "cannot write " + target, e);
                return DownloadManager.STATUS_FILE_ERROR;
            }
            in = conn.getInputStream();
            ContentValues values = new ContentValues();
            values.put("total_bytes", total);
            if (resolver.update(row, values, null, null) == 0) {
                return 0;
            }
            byte[] buffer = new byte[8192];
            long current = 0;
            long lastReport = System.currentTimeMillis();
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Checked once per chunk, so an interrupt takes effect after at most one read of
                // 8192 bytes.
                if (Thread.currentThread().isInterrupted()) {
                    return 0;
                }
                out.write(buffer, 0, n);
                current += n;
                long now = System.currentTimeMillis();
                // Progress is written at most every 500 ms: a 10 MB file read over 3 s costs about
                // 6 updates instead of 1280.
                if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                    lastReport = now;
                    values = new ContentValues();
                    values.put("current_bytes", current);
                    if (resolver.update(row, values, null, null) == 0) {
                        return 0;
                    }
                }
            }
            // Closed before success is reported, so a failing close becomes a data error; nulling
            // it stops the finally block from closing it again.
            out.close();
            out = null;
            values = new ContentValues();
            values.put("current_bytes", current);
            // Replaces the -1 recorded when the length was unknown with the bytes actually read.
            values.put("total_bytes", current);
            resolver.update(row, values, null, null);
            return DownloadManager.STATUS_SUCCESS;
        } catch (IOException e) {
            Log.w(TAG, "download failed: " + url, e);
            // Any network or write failure, including a timeout or a malformed URL, ends here.
            return DownloadManager.STATUS_HTTP_DATA_ERROR;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                Log.w(TAG, e);
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
