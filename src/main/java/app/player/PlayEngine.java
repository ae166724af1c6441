/*
 * Wraps one MediaPlayer at a time, tracking a PlayerState, holding audio focus while in use, and
 * fanning each player event out to a list of PlayerListener observers. Callers set a player
 * factory, a data source and a surface, then call prepare. The factory creates the player, which
 * is configured and prepared asynchronously, and onPrepared tells observers so they can call
 * startPlayer. While playing, ProgressHandler sends position, duration and buffer percent to
 * observers about once a second, and the observer list starts and stops that loop around start,
 * pause, seek, completion, error and release.
 */
package app.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;

import app.util.Log2;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 播放器引擎
 * 
 */
public class PlayEngine implements OnInfoListener, OnPreparedListener,
        OnSeekCompleteListener, OnCompletionListener, OnErrorListener,
        OnBufferingUpdateListener, OnVideoSizeChangedListener, OnAudioFocusChangeListener {

    /**
     * State is written at each transition but read only by isPaused and the observer list's
     * onSeekComplete.
     */
    public enum PlayerState {
        Unknown,
        Idle,
        End,
        Error,
        Initialized,
        Preparing,
        Prepared,
        Started,
        Paused,
        Stopped,
        PlaybackCompleted
    }

    /**
     * Message code for the progress loop; ProgressHandler compares msg.what against the same
     * value.
     */
    private static final int PROGRESS_CHANGE = 65536;

    private String dataSource;

    private PlayerProvider playerFactory = null;

    private MediaPlayer player;
    private ProgressHandler progressHandler;

    private AudioManager audioManager;

    private ObserverList observers;

    /**
     * Last buffering percentage the player reported, included in every progress tick.
     */
    private int bufferPercent;

    /**
     * Whether this engine believes it holds audio focus; requests and abandons are skipped when
     * the flag already matches.
     */
    private boolean hasAudioFocus = false;

    private Surface surface;

    private PlayerState state = PlayerState.Unknown;

    /**
     * 构造方法
     * 
     * @param context
     *            Context
     */
    public PlayEngine(Context context) {
        initialize(context);
    }

    /**
     * Only a result of 1 from abandonAudioFocus clears the flag; the method returns true once
     * focus is no longer held.
     */
    private boolean abandonAudioFocus() {
        if (hasAudioFocus) {
            hasAudioFocus = 1 != audioManager.abandonAudioFocus(this);
        }
        return !hasAudioFocus;
    }

    private void initialize(Context context) {
        observers = new ObserverList();
        // The handler is built with the default Handler constructor, so progress ticks run on the
        // looper of the thread that constructs the engine.
        progressHandler = new ProgressHandler(this);
        audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Requests full focus on the music stream. Only a result of 1 counts as held, and an
     * already-set flag skips the request.
     */
    private boolean requestAudioFocus() {
        if (!hasAudioFocus) {
            hasAudioFocus = 1 == audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        return hasAudioFocus;
    }

    //添加监听
    public void addObserver(PlayerListener observer) {
        Log2.log("PlayEngine", "addPlayObserver: " + observer);
        observers.add(observer);
    }

    public void removeObserver(PlayerListener observer) {
        Log2.log("PlayEngine", "delPlayObserver: " + observer);
        observers.remove(observer);
    }

    public Surface getSurface() {
        return surface;
    }

    public boolean isPaused() {
        return PlayerState.Paused == state;
    }

    public boolean isPlayerPlaying() {
        return (player != null) && (player.isPlaying());
    }

    /**
     * Ignored unless the player is actually playing; observers get onStop2, which also stops
     * progress ticks.
     */
    public void pause() {
        if ((player != null) && (player.isPlaying())) {
            player.pause();
            state = PlayerState.Paused;
            observers.onStop2(player);
        }
    }

    /**
     * 播放器准备
     */
    public void prepare(boolean retry) {
        // Requires a surface, a data source and a player factory. A missing surface or source
        // reports MEDIA_ERROR_UNKNOWN to observers with the current player, which may be null, and
        // leaves the state at Error.
        if ((surface == null) || (dataSource == null)) {
            observers.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            state = PlayerState.Error;
            return;
        }
        // Any existing player is handed back to the factory for disposal before a new one is
        // created; the engine itself is passed as the id to createPlayer.
        if (player != null) {
            playerFactory.attachPlayer(player);
            state = PlayerState.End;
        }
        player = playerFactory.createPlayer(this);
        player.setOnPreparedListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnInfoListener(this);
        player.setOnVideoSizeChangedListener(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setSurface(surface);
        // reset puts the freshly configured player into the Idle state before a data source is
        // set.
        player.reset();
        state = PlayerState.Idle;
        // Without audio focus nothing is loaded, and observers get an error instead.
        if (requestAudioFocus()) {
            try {
                player.setDataSource(dataSource);
                state = PlayerState.Initialized;
                observers.onMessage(dataSource);
            } catch (Exception e) {
                state = PlayerState.Error;
                observers.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                return;
            }
            // If the player class exposes setPlayMode(int), it is called with a fixed value; any
            // failure is only printed and preparation continues.
            try {
                Method method = player.getClass().getMethod("setPlayMode",
                        int.class);
                method.invoke(player, 1111);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Preparation finishes in onPrepared; retry is only forwarded to onLoadingChanged.
            player.prepareAsync();
            state = PlayerState.Preparing;
            observers.onLoadingChanged(player, retry);
        } else {
            state = PlayerState.Error;
            observers.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * start fires onStart2, while startPlayer fires onPrepared2; both restart the progress loop.
     */
    public void start() {
        if (player != null) {
            player.start();
            state = PlayerState.Started;
            observers.onStart2(player);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // The focus flag is tracked here. The raw focus code is forwarded to observers.
        if ((focusChange == AudioManager.AUDIOFOCUS_LOSS)
                || (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                || (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)) {
            hasAudioFocus = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            hasAudioFocus = true;
        }
        // The player passed on is null when none exists, for example after release.
        this.observers.onAudioFocusChanged(this.player, focusChange);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercent = percent;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        state = PlayerState.PlaybackCompleted;
        observers.onCompletion(mp);
    }

    /**
     * Returning true tells MediaPlayer the error is handled, so it does not go on to call
     * onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        state = PlayerState.Error;
        observers.onError(mp, what, extra);
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        observers.onInfo(mp, what, extra);
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Preparation is reported to observers as onPause2, and nothing plays until someone calls
        // startPlayer.
        state = PlayerState.Prepared;
        observers.onPause2(mp);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        observers.onSeekComplete(mp);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        observers.onVideoSizeChanged(mp, width, height);
    }

    /**
     * 滑动设置时间
     *
     * @param i
     */
    public void seekTo(final int i) {
        // Seeking reports onProgress, which halts progress ticks; they resume in onSeekComplete
        // only when the state is Started.
        if (player != null) {
            player.seekTo(i);
            observers.onProgress(player, i);
        }
    }


    public void setDataSource(final String dataSource) {
        this.dataSource = dataSource;
    }

    public void setPlayerFactory(PlayerProvider playerFactory) {
        this.playerFactory = playerFactory;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    /**
     * 开始播放
     */
    public void startPlayer() {
        // The first start after preparation: observers get onPrepared2, which restarts the
        // progress loop.
        if (player != null) {
            player.start();
            state = PlayerState.Started;
            observers.onPrepared2(player);
        }
    }

    /**
     * 释放播放器
     */
    public void release() {
        // Steps run in this order: reset, hand the player to the factory, drop the reference, tell
        // observers through onReady (which stops ticks), then give up audio focus. Nothing happens
        // when no player exists, so repeated calls do nothing.
        if (player != null) {
            player.reset();
            state = PlayerState.Idle;
            playerFactory.attachPlayer(player);
            state = PlayerState.End;
            player = null;
            observers.onReady();
            abandonAudioFocus();
        }
    }

    /**
     * Holds the engine weakly so queued messages do not keep it alive. Once the engine is gone or
     * has no player, the loop ends because no new message is sent.
     */
    static class ProgressHandler extends Handler {
        private WeakReference<PlayEngine> engineRef;

        public ProgressHandler(PlayEngine engine) {
            this.engineRef = new WeakReference<>(engine);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PlayEngine engine = this.engineRef.get();
            if (engine == null) {
                return;
            }
            MediaPlayer player = engine.player;
            if (player == null) {
                return;
            }
            if (msg.what == 65536) {
                try {
                    int percent = engine.bufferPercent;
                    // Errors while reading position or duration are swallowed so the loop keeps
                    // running.
                    engine.observers.onSeekRange(player.getCurrentPosition(), player.getDuration(), percent);
                } catch (Exception e) {
                }
                // Each tick schedules the next one 1000 ms later, giving roughly one onSeekRange
                // per second.
                sendMessageDelayed(obtainMessage(65536), 1000L);
            }
        }
    }

    /**
     * An inner class, so it can reach the engine's handler and state. Observers are called in
     * insertion order, and the boolean callbacks always return true regardless of what the
     * observers return.
     */
    public class ObserverList implements PlayerListener {

        private List<PlayerListener> observers;

        public ObserverList() {
            this.observers = new ArrayList<PlayerListener>();
        }

        @Override
        public void onPrepared2(MediaPlayer mp) {
            // Removing before sending keeps a single progress loop running instead of stacking one
            // loop per call.
            progressHandler.removeMessages(PROGRESS_CHANGE);
            progressHandler.sendEmptyMessage(PROGRESS_CHANGE);
            for (int i = 0; i < observers.size(); i++) {
                observers.get(i).onPrepared2(mp);
            }
        }

        @Override
        public void onSeekRange(int position, int duration, int percent) {
            for (int i = 0; i < observers.size(); i++) {
                observers.get(i).onSeekRange(position, duration, percent);
            }
        }

        @Override
        public void onAudioFocusChanged(MediaPlayer mp, int focusChange) {
            for (int i = 0; i < observers.size(); i++) {
                observers.get(i).onAudioFocusChanged(mp, focusChange);
            }
        }

        @Override
        public void onStart2(MediaPlayer mp) {
            progressHandler.removeMessages(PROGRESS_CHANGE);
            progressHandler.sendEmptyMessage(PROGRESS_CHANGE);
            for (int i = 0; i < observers.size(); i++) {
                observers.get(i).onStart2(mp);
            }
        }

        @Override
        public void onStop2(MediaPlayer mp) {
            progressHandler.removeMessages(PROGRESS_CHANGE);
            for (int i = 0; i < observers.size(); i++) {
                observers.get(i).onStop2(mp);
            }
        }


        @Override
        public void onLoadingChanged(MediaPlayer mp, boolean play) {
            // Unlike the indexed loops, this for-each iterator fails fast if the list changes
            // during dispatch, so observers must not add or remove listeners from inside this
            // callback.
            for (PlayerListener l : observers) {
                l.onLoadingChanged(mp, play);
            }

        }

        public void add(PlayerListener obj) {
            // Null and already-registered observers are ignored, so each listener is notified once
            // per event.
            if (obj == null) return;
            if (observers.indexOf(obj) < 0)
                observers.add(obj);
        }

        public void remove(PlayerListener obj) {
            observers.remove(obj);
        }

        @Override
        public void onPause2(MediaPlayer player) {
            // This uses the same fail-fast iteration as onLoadingChanged, so listeners must not be
            // added or removed from inside onPause2.
            for (PlayerListener l : observers) {
                l.onPause2(player);
            }
        }

        @Override
        public void onReady() {
            progressHandler.removeMessages(PROGRESS_CHANGE);
            for (int i = 0; i < observers.size(); i++) {
                observers.get(i).onReady();
            }
        }

        @Override
        public void onMessage(String message) {
            for (int i = 0; i < observers.size(); i++) {
                observers.get(i).onMessage(message);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            progressHandler.removeMessages(PROGRESS_CHANGE);
            for (int i = 0; i < observers.size(); i++) {
                observers.get(i).onCompletion(mp);
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            progressHandler.removeMessages(PROGRESS_CHANGE);
            for (int i = 0; i < observers.size(); i++) {
                observers.get(i).onError(mp, what, extra);
            }
            return true;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            for (int i = 0; i < observers.size(); i++) {
                observers.get(i).onInfo(mp, what, extra);
            }
            return true;
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // A seek stops ticking, and ticking resumes here only when the engine is Started, so a
            // seek while paused leaves the loop off.
            progressHandler.removeMessages(PROGRESS_CHANGE);
            if (state == PlayerState.Started) {
                progressHandler.sendEmptyMessage(PROGRESS_CHANGE);
            }
            for (int i = 0; i < observers.size(); i++) {
                observers.get(i).onSeekComplete(mp);
            }
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            for (int i = 0; i < observers.size(); i++) {
                observers.get(i).onVideoSizeChanged(mp, width, height);
            }
        }

        @Override
        public void onProgress(MediaPlayer mp, int msec) {
            // Ticks stay off from seekTo until onSeekComplete.
            progressHandler.removeMessages(PROGRESS_CHANGE);
            for (int i = 0; i < observers.size(); i++) {
                observers.get(i).onProgress(mp, msec);
            }
        }
    }
}
