/*
 * Drives playback of one PlayItem at a time through a PlayEngine, and registers itself as an
 * engine observer so engine events come back into its callbacks. load prepares the item
 * asynchronously, then startItem points the engine at the item's title for playedCount and
 * prepares it. When the engine reports preparation through onPause2, applyPendingSeek starts
 * playback and jumps to the item's saved offset. Progress ticks update position and push it back
 * to the item; completion moves to the next title or hands off to playNextSource, and release
 * tears down both engine and item.
 */
package app.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Surface;

public abstract class BasePlayer implements PlayerControl, PlayerListener {
    private PlayItem source;//播放源
    private PlayEngine engine;//播放引擎
    private int duration = 0;//总时长
    private int position = 0;//当前时长
    /**
     * Offset in ms taken from the item's getCount in startItem, applied once by applyPendingSeek,
     * then cleared to 0.
     */
    private int pendingSeek = 0;//滑动时长
    /**
     * Index of the item's title now playing; passed to getTitleAt, advanced on each completion and
     * reset to 0 when a different item is loaded.
     */
    private int playedCount = 0; //已播放次数
    /**
     * Optional dispatcher that onPause2 uses to post applyPendingSeek; when null, that work runs
     * on the calling thread.
     */
    private PlayerControl.Dispatcher prepareCallback;
    private int videoHeight = 0;
    private int videoWidth = 0;


    public BasePlayer(Context context) {
        engine = new PlayEngine(context);
    }

    //媒体播放器状态改变时候回调接口
    @Override
    public void onPrepared2(MediaPlayer mediaPlayer) {
        // The engine raises this from startPlayer after starting the player; a null player is
        // ignored. Cached sizes keep their previous values when the player reports 0 or throws
        // IllegalStateException.
        if (mediaPlayer == null)
            return;
        try {
            if (mediaPlayer.getVideoHeight() > 0)
                videoHeight = mediaPlayer.getVideoHeight();
            if (mediaPlayer.getVideoWidth() > 0)
                videoWidth = mediaPlayer.getVideoWidth();

        } catch (IllegalStateException e) {
        }
    }

    @Override
    public void onSeekRange(int position, int duration, int percent) {
        this.duration = duration;
        // Duration is always stored, but position and the item's range are refreshed only when the
        // whole second changes. A stored 12,400 and a new 12,900 both give 12 and return early,
        // while 13,050 updates position and calls setRange(duration, 13050).
        if (this.position / 1000 == position / 1000) {
            return;
        }
        this.position = position;
        if (source != null) {
            source.setRange(duration, position);
        }
    }

    @Override
    public void onAudioFocusChanged(MediaPlayer player, int focusChange) {
        // focusChange is the AudioManager focus code that PlayEngine.onAudioFocusChange forwards.
        switch (focusChange) {
            // Gain resumes a paused engine and restores full volume, full loss releases
            // everything, transient loss pauses, and ducking lowers the volume to 0.1 only while
            // playing.
            case AudioManager.AUDIOFOCUS_GAIN:
                if (isPaused()) {
                    start();
                }
                player.setVolume(1.0f, 1.0f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                release();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (isPlaying())
                    player.setVolume(0.1f, 0.1f);
                break;
        }
    }

    @Override
    public void onStart2(MediaPlayer player) {

    }

    @Override
    public void onStop2(MediaPlayer player) {
    }


    @Override
    public void onLoadingChanged(MediaPlayer player, boolean retry) {
    }

    //装载播放源
    @Override
    public void load(PlayItem item, final boolean retry) {
        // A null item goes to onSourceError, and the player is released only if the subclass does
        // not handle it.
        if (item == null) {
            if (!onSourceError(PlayerError.PLAYINFO_ERROR, 0, "")) {
                release();
            }
            return;
        }
        // The engine is detached and released from the old item before a new one is prepared. The
        // old item is reset only when it is a different object, so reloading the same item keeps
        // its state and playedCount.
        if (source != null) {
            engine.removeObserver(this);
            engine.release();
            if (source != item) {
                source.reset();
            }
        }
        if (source != item) {
            playedCount = 0;
        }
        source = item;
        // Preparation is asynchronous: startItem runs only once the item reports success, and a
        // failure takes the same onSourceError-then-release path.
        source.prepare(new PlayItem.PlayItemListener() {
            @Override
            public void onItemChanged(PlayItem changedItem, boolean result, PlayerError error, String message) {
                if (result) {
                    startItem(retry);
                } else if (!onSourceError(error, 0, message)) {
                    release();
                }
            }
        }, true);
    }

    /**
     * Needs a current source; registering this player again has no effect because the engine's
     * observer list ignores duplicates. start is forwarded to engine.prepare, which only passes it
     * on to onLoadingChanged; playback itself begins later in applyPendingSeek.
     */
    public void startItem(boolean start) {
        if (source != null) {
            // The item also serves as the engine's player factory, so it creates and disposes each
            // MediaPlayer.
            engine.setPlayerFactory(source);
            engine.setDataSource(source.getTitleAt(playedCount));
            // getCount supplies the start offset for both the pending seek and the reported
            // position.
            pendingSeek = source.getCount();
            engine.addObserver(this);
            this.position = source.getCount();
            engine.prepare(start);
        }
    }
    //设置播放引擎回调
    @Override
    public void setListener(PlayerListener listener) {
        // Listeners go into the engine's observer list, so they receive the same raw engine events
        // as this player.
        if (engine != null) {
            engine.addObserver(listener);
        }
    }

    @Override
    public void removeListener(PlayerListener listener) {
        if (engine != null) {
            engine.removeObserver(listener);
        }
    }

    @Override
    public PlayItem getCurrentItem() {
        return source;
    }

    @Override
    public int getDisplayRatio() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return position;
    }

    @Override
    public void setDisplayRatio(int ratio) {
    }

    @Override
    public void seekTo(int time) {
        engine.seekTo(time);
    }

    @Override
    public boolean isPaused() {
        return engine.isPaused();
    }

    @Override
    public boolean isPlaying() {
        return engine.isPlayerPlaying();
    }

    @Override
    public void start() {
        engine.start();
    }

    @Override
    public void pause() {
        engine.pause();
    }

    @Override
    public void release() {
        // The engine is released first, so the player is reset and audio focus abandoned before
        // the item is stopped and reset; afterwards getCurrentItem returns null.
        engine.release();
        engine.removeObserver(this);
        if (source != null) {
            source.stop();
            source.reset();
            source = null;
        }
    }

    @Override
    public void setSurface(Surface surface) {
        engine.setSurface(surface);
    }

    public Surface getSurface() {
        return engine.getSurface();
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }


    @Override
    public void setErrorListener(PlayerControl.Dispatcher dispatcher) {
        // The dispatcher stored here is used only by onPause2 to post applyPendingSeek.
        this.prepareCallback = dispatcher;
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        // The finished MediaPlayer is released before the next thing to play is chosen.
        releaseEngine();
        playedCount++;

        // While playedCount stays below the item's getCurrentIndex, the next title of the same
        // item plays. For example, with getCurrentIndex 3, titles 0, 1 and 2 play in turn, and
        // after the third completion playedCount is 3 and control falls through.
        if (this.playedCount < source.getCurrentIndex()) {
            startItem(false);
            return;
        }

        // All titles are done, so the item's range is reset to position 0 and local progress is
        // cleared.
        this.source.setRange(duration, 0);
        this.position = 0;
        this.duration = 0;

        int index = source.getIndex();
        // When isEmpty and isItemAt(index + 1) are both true, the same item is rewound to index 0
        // and prepared again. Otherwise the subclass picks the next source, and a false result
        // releases everything.
        if (source.isEmpty() && source.isItemAt(index + 1)) {
            source.setCurrentIndex(0);
            playedCount = 0;
            source.prepare(new PlayItem.PlayItemListener() {
                @Override
                public void onItemChanged(PlayItem changedItem, boolean result, PlayerError error, String message) {
                    if (result) {
                        startItem(false);
                    } else if (!onSourceError(error, 0, message)) {
                        release();
                    }
                }
            }, true);
        } else {
            if (!playNextSource()) {
                release();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Any error code other than 1 on a valid source restarts the current item with
        // setCurrentIndex(position) and startItem(true). Code 1, a null source or an invalid
        // source returns false with no retry; the engine's observer list ignores either result.
        if ((what != 1) &&
                (source != null) && (source.isValid())) {
            source.setCurrentIndex(position);
            startItem(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

    @Override
    public void onProgress(MediaPlayer mp, int msec) {
    }

    @Override
    public void onPause2(final MediaPlayer mp) {
        // With a dispatcher, the start-and-seek is posted rather than run inside the engine's
        // prepared callback.
        if (prepareCallback != null) {
            prepareCallback.post(new Runnable() {
                @Override
                public void run() {
                    applyPendingSeek(mp);
                }
            });
        } else {
            applyPendingSeek(mp);
        }
    }

    /**
     * Playback starts before the seek: startPlayer fires onPrepared2, which caches the video size
     * and starts progress ticks. A positive pendingSeek is then applied once and cleared, so a
     * later prepare without a new startItem does not seek again.
     */
    protected void applyPendingSeek(MediaPlayer mp) {
        if (mp == null)
            return;
        engine.startPlayer();
        if (pendingSeek > 0) {
            engine.seekTo(pendingSeek);
            pendingSeek = 0;
        }
    }


    /**
     * Releases only the engine's player; observers, the item and the counters are left as they
     * are.
     */
    public void releaseEngine() {
        this.engine.release();
    }

    //返回false时将释放播放器
    public abstract boolean playNextSource();

    //处理播放中的error
    public abstract boolean onSourceError(PlayerError playerError, int extra, String error);
}
