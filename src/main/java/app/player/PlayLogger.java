/*
 * Logs every PlayerListener callback under one tag. The log texts follow where the engine raises
 * each callback rather than the callback names: onPrepared2 is logged as starting playback,
 * onPause2 as preparation complete, onStop2 as pausing, onReady as stopping, onMessage as setting
 * the data source, and onProgress as seeking. Each method only logs, and the boolean callbacks
 * return false.
 */
package app.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

import app.util.Log2;

public class PlayLogger implements PlayerListener {

    /**
     * Default tag, kept when the constructor gets a null or empty one.
     */
    private String tag = "PlayLog";

    //设置日志标签，为空时使用默认标签
    public PlayLogger(String tag) {
        // TextUtils.isEmpty treats null as empty, so both cases keep the default tag.
        if (!TextUtils.isEmpty(tag)) {
            this.tag = tag;
        }
    }

    /**
     * Raised by PlayEngine.startPlayer just after the player starts.
     */
    @Override
    public void onPrepared2(MediaPlayer mp) {
        Log2.log(this.tag, "onStartPlaying");
    }

    @Override
    public void onSeekRange(int position, int duration, int percent) {
        // Called on each progress tick, with position and duration in ms and the last buffer
        // percentage.
        String str = this.tag;
        StringBuilder builder = new StringBuilder();
        builder.append("onProgress position:");
        builder.append(position);
        builder.append(", duration:");
        builder.append(duration);
        builder.append(", buffer:");
        builder.append(percent);
        Log2.log(str, builder.toString());
    }

    @Override
    public void onAudioFocusChanged(MediaPlayer mp, int focusChange) {
        String logTag;
        String str;
        // Codes not listed are not logged.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                logTag = this.tag;
                str = "onAudioFocusChange: AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                logTag = this.tag;
                str = "onAudioFocusChange: AUDIOFOCUS_LOSS_TRANSIENT";
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                logTag = this.tag;
                str = "onAudioFocusChange: AUDIOFOCUS_LOSS";
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                logTag = this.tag;
                str = "onAudioFocusChange: AUDIOFOCUS_GAIN";
                break;
            default:
                return;
        }
        Log2.log(logTag, str);
    }

    /**
     * Raised by PlayEngine.start.
     */
    @Override
    public void onStart2(MediaPlayer mp) {
        Log2.log(this.tag, "onResumePlaying");
    }

    /**
     * Raised by PlayEngine.pause, and only when the player was actually playing.
     */
    @Override
    public void onStop2(MediaPlayer mp) {
        Log2.log(this.tag, "onPausePlaying");
    }

    @Override
    public void onLoadingChanged(MediaPlayer mp, boolean retry) {
        // retry is the flag the caller passed to PlayEngine.prepare.
        String str1 = this.tag;
        StringBuilder str2 = new StringBuilder();
        str2.append("onPreparing, retry:");
        str2.append(retry);
        Log2.log(str1, str2.toString());
    }

    @Override
    public void onPause2(MediaPlayer mp) {
        // The size is read straight from the player, so mp must be non-null; the engine passes the
        // player it has just prepared.
        String str = this.tag;
        StringBuilder str2 = new StringBuilder();
        str2.append("onPrepareComplete, width:");
        str2.append(mp.getVideoWidth());
        str2.append(", height:");
        str2.append(mp.getVideoHeight());
        Log2.log(str, str2.toString());
    }

    /**
     * Raised by PlayEngine.release after the player has been handed back to its factory.
     */
    @Override
    public void onReady() {
        Log2.log(this.tag, "onStopPlaying");
    }

    @Override
    public void onMessage(String dataSource) {
        // The engine passes the data source string once setDataSource has succeeded.
        String str1 = this.tag;
        StringBuilder str2 = new StringBuilder();
        str2.append("onSetDataSource:");
        str2.append(dataSource);
        Log2.log(str1, str2.toString());
    }

    /**
     * Raised when the player reaches the end of its data.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log2.log(this.tag, "onCompletion");
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Known error codes are logged by constant name, and any other code as its number,
        // followed by extra.
        String str;
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                str = "MEDIA_ERROR_UNSUPPORTED";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                str = "MEDIA_ERROR_TIMED_OUT";
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                str = "MEDIA_ERROR_SERVER_DIED";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                str = "MEDIA_ERROR_MALFORMED";
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                str = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                str = "MEDIA_ERROR_UNKNOWN";
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                str = "MEDIA_ERROR_IO";
                break;
            default:
                str = String.valueOf(what);
                break;
        }
        String str2 = this.tag;
        StringBuilder str1 = new StringBuilder();
        str1.append("onError what:");
        str1.append(str);
        str1.append(", extra:");
        str1.append(extra);
        Log2.log(str2, str1.toString());
        // The engine's observer list ignores this result.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int i, int i1) {
        // Codes matched here are logged by the names written beside them, and unmatched codes are
        // logged as numbers.
        String str;
        switch (i) {
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                str = "MEDIA_INFO_NOT_SEEKABLE";
                break;
            case 3:
                str = "MEDIA_INFO_VIDEO_RENDERING_START";
                break;
            case 1:
                str = "MEDIA_INFO_UNKNOWN";
                break;
            case 902:
                str = "MEDIA_INFO_SUBTITLE_TIMED_OUT";
                break;
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                str = "MEDIA_INFO_BAD_INTERLEAVING";
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                str = "MEDIA_INFO_VIDEO_TRACK_LAGGING";
                break;
            case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                str = "MEDIA_INFO_UNSUPPORTED_SUBTITLE";
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                str = "MEDIA_INFO_METADATA_UPDATE";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                str = "MEDIA_INFO_BUFFERING_START";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                str = "MEDIA_INFO_BUFFERING_END";
                break;
            default:
                str = String.valueOf(i);
                break;
        }
        String str2 = this.tag;
        StringBuilder str1 = new StringBuilder();
        str1.append("onInfo what:");
        str1.append(str);
        str1.append(", extra:");
        str1.append(i1);
        Log2.log(str2, str1.toString());
        return false;
    }

    /**
     * Raised once a seek started by seekTo finishes.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log2.log(this.tag, "onSeekComplete");
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Logs the new size the player reports through its size-change callback.
        String str = this.tag;
        StringBuilder str2 = new StringBuilder();
        str2.append("onVideoSizeChanged, width:");
        str2.append(width);
        str2.append(", height:");
        str2.append(height);
        Log2.log(str, str2.toString());
    }

    @Override
    public void onProgress(MediaPlayer mp, int i) {
        // The position is the target passed to seekTo, logged before the seek completes.
        String str1 = this.tag;
        StringBuilder str2 = new StringBuilder();
        str2.append("onSeeking, position:");
        str2.append(i);
        Log2.log(str1, str2.toString());
    }
}
