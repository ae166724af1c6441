/*
 * Plays a rotation of videos that are downloaded into the app cache directory and tracked in a
 * small database table. setCaches clears unfinished rows, inserts the given entries, starts a
 * background download thread and posts message 10000. The handler then calls playNext, retrying
 * every 5 seconds until a video is ready; after that, each completion plays the next one. Entries
 * move through status -1 (queued), 0 (downloading), 1 (ready) and -2 (failed). The downloader and
 * the player build the file name the same way, from cid plus type.
 */
package com.zalveno.qdguanghan.ui;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.zalveno.bylapps.R;

import app.core.framework.db.ContentTable;
import app.core.framework.db.BaseDatabase;
import app.core.framework.db.DatabaseRecord;
import d.b.a.request.BaseModel;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CachedVideoView extends FrameLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    private VideoView videoView;
    private List<CachedVideoEntry> caches;
    private List<CachedVideoEntry> playlist;
    private VideoDownloader videoCache;
    private int currentIndex;
    /**
     * Message 10000 is the only message handled, and it means "try to start playback".
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 10000) {
                if(!playNext()){
                    sendEmptyMessageDelayed(10000, 5000);
                }
            }
            super.handleMessage(msg);
        }
    };

    public CachedVideoView(Context context) {
        super(context);
        initView();
    }

    /**
     * 设置视频列表
     */
    public void setCaches(List<CachedVideoEntry> caches) {
        this.caches = caches;
        // Rows that had not finished are deleted first. Entries built with the URL constructor are
        // then queued again with status -1.
        videoCache.resetStatuses();
        for(CachedVideoEntry cache:this.caches){
            videoCache.addVideo(cache);
        }
        videoCache.startDownloads();
        // Playback is polled at once; if nothing is ready yet, the handler keeps retrying.
        handler.sendEmptyMessage(10000);
    }
    public boolean playNext(){
        // The playlist is re-read from the table on every call, so videos that finish downloading
        // join the rotation without any other signal.
        playlist = videoCache.findReadyVideos();
        if(playlist!=null && playlist.size()>0){
            // The index is advanced before it is used. With three ready videos and index 0, the
            // first call plays index 1. The modulo wraps it at the end of the list or when the
            // list shrinks.
            currentIndex = ++currentIndex % playlist.size();
            CachedVideoEntry entry = playlist.get(currentIndex);
            // This path must match the one download writes: the cache dir plus cid plus type, for
            // example abc.mp4.
            videoView.setVideoPath(new File(getContext().getCacheDir(), entry.cid + entry.type).getAbsolutePath());
            videoView.start();
            return true;
        }
        return false;
    }
    @SuppressLint("NewApi")
    private void initView() {
        Log.i("PlayVideoView", "init");
        LayoutInflater.from(getContext()).inflate(R.layout.view_cached_videoview, this);
        videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnErrorListener(this);
        MaskView maskView = (MaskView) findViewById(R.id.mask);
        videoCache = new VideoDownloader(getContext());
    }

    @Override
    protected void onAttachedToWindow() {
        Log.i("PlayVideoView", "onAttachedToWindow");
        super.onAttachedToWindow();
        // Polling restarts after a reattach only if a list was set and no poll is already queued,
        // so two retry chains never run together.
        if (caches != null && !handler.hasMessages(10000)) {
            handler.sendEmptyMessage(10000);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.i("PlayVideoView", "onCompletion(" +mp+")");
        // Each finished video starts the next one. If no video is ready at that moment, playback
        // stops and nothing is rescheduled.
        playNext();
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.i("PlayVideoView", "onDetachedFromWindow");
        // Removing the pending messages stops the 5-second retry chain while the view is off
        // screen.
        handler.removeMessages(10000);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.i("PlayVideoView", "onError("+mp+", "+what+", "+extra+")");
        return false;
    }



    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.i("PlayVideoView", "onInfo("+mp+", "+what+", "+extra+")");
        String msg = null;
        switch (what){
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                msg = "MEDIA_INFO_BAD_INTERLEAVING";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                msg = "MEDIA_INFO_BUFFERING_END";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                msg = "MEDIA_INFO_BUFFERING_START";
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                msg = "MEDIA_INFO_METADATA_UPDATE";
                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                msg = "MEDIA_INFO_NOT_SEEKABLE";
                break;
            case MediaPlayer.MEDIA_INFO_UNKNOWN:
                msg = "MEDIA_INFO_UNKNOWN";
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                msg = "MEDIA_INFO_VIDEO_RENDERING_START";
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                msg = "MEDIA_INFO_VIDEO_TRACK_LAGGING";
                break;
        }
        if(msg!=null){
            Log.i("PlayVideoView",msg);
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.i("PlayVideoView", "onPrepared("+mp+")");
        Log.i("PlayVideoView", "getVideoWidth():"+mp.getVideoWidth());
        Log.i("PlayVideoView", "getVideoHeight():"+mp.getVideoHeight());
        Log.i("PlayVideoView", "getDuration():"+mp.getDuration());
    }
    /**
     * 视频缓存数据库
     */
    static class VideoCacheDatabase extends BaseDatabase {

        public VideoCacheDatabase(Context context) {
            // Creates a database named videoCache at version 1, holding one table of the same name
            // whose columns come from CachedVideoEntry.
            super(context, "videoCache", 1);
            addTable("videoCache", new ContentTable("videoCache", CachedVideoEntry.class, this));
        }

        public ContentTable getVideoTable() {
            return getTable("videoCache");
        }

        /**
         * cid and url together are the keys replaceRecord uses to find the row to update.
         */
        public void saveVideo(CachedVideoEntry video) {
            ContentTable table = getVideoTable();
            if (table == null) {
                Log.d("PlayVideoView", "no table:videoCache");
                return;
            }
            Map<String, String> keyValues = new HashMap<>();
            keyValues.put("cid", video.cid);
            keyValues.put("url", video.url);
            table.replaceRecord(video, keyValues);
        }
    }

    /**
     * 视频缓存下载器
     */
    static class VideoDownloader {
        private VideoCacheDatabase database;
        private Context context;

        public VideoDownloader(Context context) {
            this.context = context;
            database = new VideoCacheDatabase(context);
        }

        private void download(CachedVideoEntry video) {
            // The condition tries-- > 0 is checked after each failed pass, so starting from 5 the
            // body runs up to six times.
            int tries = 5;
            video.status = 0;
            // Saving status 0 marks the row as in progress, even when download is called without
            // the claim in startDownloads.
            database.saveVideo(video);
            do {
                InputStream is = null;
                OutputStream output = null;
                try {
                    Log.i("PlayVideoView", "download has started...retry:"+tries);
                    URL url = new URL(video.url);
                    URLConnection conn = url.openConnection();
                    conn.setConnectTimeout(30 * 1000);
                    conn.setReadTimeout(30 * 1000);
                    conn.connect();
                    // The stored size is the server's declared length, which URLConnection reports
                    // as -1 when unknown. It is saved before the body is read.
                    int lenghtOfFile = video.size = conn.getContentLength();
                    database.saveVideo(video);
                    is = conn.getInputStream();
                    String pathName = context.getCacheDir().getAbsolutePath();
                    File files = new File(pathName, video.cid + video.type);
                    // FileOutputStream truncates any partial file left by an earlier failed
                    // attempt.
                    output = new FileOutputStream(files);
                    byte data[] = new byte[1024 * 8];
                    int count, total = 0;
                    while ((count = is.read(data)) != -1) {
                        output.write(data, 0, count);
                        total += count;
                    }
                    Log.i("PlayVideoView", "downloading..."+total+"/"+lenghtOfFile);
                    is.close();
                    output.close();
                    // Status 1 is written only after the whole stream has been copied and both
                    // streams closed, so findReadyVideos never lists a half-written file.
                    video.status = 1;
                    database.saveVideo(video);
                    Log.i("PlayVideoView", "download has finished...");
                    // Success leaves the retry loop. An exception goes through the finally block
                    // and then back to the loop condition.
                    break;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    closeQuietly(is);
                    closeQuietly(output);
                }

            } while (tries-- > 0);
            // An entry that did not end with status 1 is marked -2. Neither findPendingVideo nor
            // findReadyVideos selects that status, so the entry stays idle until resetStatuses
            // deletes it.
            if (1 != video.status) {
                Log.i("PlayVideoView", "video download has failed.");
                video.status = -2;
                database.saveVideo(video);
            }
        }

        private static void closeQuietly(Closeable c) {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        private CachedVideoEntry findPendingVideo() {
            Map<String, String> keyValues = new HashMap<>();
            keyValues.put("status", "-1");
            List<? extends DatabaseRecord> list = database.getVideoTable().query(keyValues);
            // Only the first queued row is returned, so each worker downloads one video at a time.
            if (list.size() > 0) {
                return (CachedVideoEntry) list.get(0);
            }
            return null;
        }

        /**
         * 添加缓存视频
         */
        public boolean addVideo(CachedVideoEntry video) {
            if (video != null) {
                ContentTable table = database.getVideoTable();
                // The entry counts as added only when insert returns a positive value; a null
                // entry is rejected.
                if (0 < table.insert(video)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * 重置所有状态不是下载成功的视频，
         * 以便重新下载
         */
        public void resetStatuses() {
            ContentTable table = database.getVideoTable();
            // Rows with status below 1 are deleted rather than updated. This covers queued,
            // in-progress and failed entries.
            table.deleteWhere("status<?", new String[]{"1"});
        }

        /**
         * 找到所有准备播放的视频
         */
        public List<CachedVideoEntry> findReadyVideos(){
            Map<String, String>keyValues = new HashMap<>();
            keyValues.put("status","1");
            return (List<CachedVideoEntry>) database.getVideoTable().query(keyValues);
        }
        /**
         * 启动下载线程
         */
        public void startDownloads() {
            new Thread() {
                @Override
                public void run() {
                    // The worker keeps claiming rows until none with status -1 remain, and then
                    // the thread ends. Each setCaches call starts a new worker.
                    while (true) {
                        CachedVideoEntry pendingVideo;
                        // Finding and claiming a row happen under one class-wide lock, and the row
                        // is saved as 0 before the lock is released. Two workers therefore never
                        // claim the same entry.
                        synchronized (VideoDownloader.class) {
                            pendingVideo = findPendingVideo();
                            if (pendingVideo == null) {
                                break;
                            }
                            pendingVideo.status = 0;
                            database.saveVideo(pendingVideo);
                        }
                        download(pendingVideo);
                    }
                }
            }.start();
        }
    }

    /**
     * 视频缓存实体
     */
    public static class CachedVideoEntry extends BaseModel {
        private String cid;
        private String url;
        private String type;
        private int size;
        private int status;

        public CachedVideoEntry() {
        }

        public CachedVideoEntry(String url) {
            this.url = url;
            // For a/b/abc.mp4, bindex points just after the last slash and dindex at the last dot,
            // giving cid abc and type .mp4. If there is no name between them, cid falls back to
            // tmp plus the current time.
            int bindex = url.lastIndexOf("/") + 1;
            int dindex = url.lastIndexOf(".");
            this.cid = (bindex > 0 && bindex < dindex) ? url.substring(bindex, dindex) : ("tmp" + System.currentTimeMillis());
            // New entries start with size -1 and status -1 (queued).
            this.size = -1;
            this.status = -1;
            type = url.substring(url.lastIndexOf("."));
        }

        @Override
        public void appendColumns(ArrayList<String> columns) {
            // appendColumns, putValues and readCursor must name the same five columns for rows to
            // be written and read back correctly.
            super.appendColumns(columns);
            columns.add("url TEXT");
            columns.add("cid TEXT");
            columns.add("type TEXT");
            columns.add("size INTEGER");
            columns.add("status INTEGER");
        }

        @Override
        public void putValues(ContentValues values) {
            super.putValues(values);
            values.put("url", url);
            values.put("cid", cid);
            values.put("type", type);
            values.put("size", size);
            values.put("status", status);
        }

        @Override
        public void readCursor(Cursor cursor) {
            super.readCursor(cursor);
            url = cursor.getString(cursor.getColumnIndex("url"));
            cid = cursor.getString(cursor.getColumnIndex("cid"));
            type = cursor.getString(cursor.getColumnIndex("type"));
            size = cursor.getInt(cursor.getColumnIndex("size"));
            status = cursor.getInt(cursor.getColumnIndex("status"));
        }

        public String getUrl() {
            return url;
        }
    }
}
