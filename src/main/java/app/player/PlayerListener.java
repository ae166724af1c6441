/*
 * MediaPlayer event callbacks plus player events for start, pause, stop, loading, audio focus,
 * progress and seek range. In PlayActivityBase, a true result from onError or onInfo means the
 * event was handled and further handling is skipped.
 */
package app.player;

import android.media.MediaPlayer;

public interface PlayerListener {

	void onCompletion(MediaPlayer mp);

	boolean onError(MediaPlayer mp, int what, int extra);

	boolean onInfo(MediaPlayer mp, int what, int extra);

	void onSeekComplete(MediaPlayer mp);

	void onVideoSizeChanged(MediaPlayer mp, int width, int height);

	void onStart2(MediaPlayer player);

	void onReady();

	void onMessage(String message);

	void onPause2(MediaPlayer player);

	void onStop2(MediaPlayer player);

	void onPrepared2(MediaPlayer player);

	void onLoadingChanged(MediaPlayer player, boolean loading);

	void onAudioFocusChanged(MediaPlayer player, int focusChange);

	void onProgress(MediaPlayer player, int percent);

	void onSeekRange(int position, int duration, int percent);
}
