/*
 * Player operations used by the player screen: playback, sizes, display ratio, seeking, surface,
 * listeners and item loading. In PlayActivityBase, release also closes the activity.
 */
package app.player;

import android.view.Surface;

public interface PlayerControl {
	void start();

	void pause();

	boolean isPlaying();

	void release();

	int getVideoWidth();

	int getVideoHeight();

	boolean isPaused();

	void setDisplayRatio(int ratio);

	int getDisplayRatio();

	int getCurrentPosition();

	void setErrorListener(Dispatcher dispatcher);

	void removeListener(PlayerListener listener);

	void seekTo(int ms);

	void setSurface(Surface surface);

	void setListener(PlayerListener listener);

	void load(PlayItem item, boolean autoStart);

	PlayItem getCurrentItem();

	/**
	 * Posts actions such as error reports onto a chosen thread.
	 */
	interface Dispatcher {
		void post(Runnable action);
	}
}
