package com.zalveno.download;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalveno.download.useragent.UserAgent;

import d.b.a.http.ResponseListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one URL into a local file by HTTP GET. download(url, dir, name) blocks and returns 0 on
 * success, 1 otherwise; download(url, path, listener) runs on its own thread and reports
 * onProgress(total, downloaded) from there while the length is known, then, on the main thread,
 * onBody(path) or onStatus(HTTP code, or 0 without an answer, reason). A failed download leaves
 * no file.
 */
public class FileDownloader {
    private static final String TAG = "FileDownloader";

    public int download(String url, String savePath, String fileName) {
        return fetch(url, new File(savePath, fileName), null) == HttpURLConnection.HTTP_OK ? 0 : 1;
    }

    public void download(final String url, final String localPath, final ResponseListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int status = fetch(url, new File(localPath), listener);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (status == HttpURLConnection.HTTP_OK) {
                            listener.onBody(localPath);
                        } else {
                            listener.onStatus(status, "download failed: " + url);
                        }
                    }
                });
            }
        }, TAG).start();
    }

    /** Returns the HTTP status, 200 once the file is complete, or 0 when the transfer failed. */
    private int fetch(String url, File file, ResponseListener listener) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("User-Agent", UserAgent.USER_AGENT);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "HTTP " + code + " for " + url);
                return code;
            }
            long total = conn.getContentLength();
            File dir = file.getAbsoluteFile().getParentFile();
            dir.mkdirs();
            in = conn.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long current = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                current += n;
                if (listener != null && total > 0) {
                    listener.onProgress(total, current);
                }
            }
            out.close();
            out = null;
            return HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            Log.w(TAG, "download failed: " + url, e);
            if (out != null) {
                file.delete();
            }
            return 0;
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
