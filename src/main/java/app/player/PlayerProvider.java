/*
 * Creates a MediaPlayer for a tag and attaches a given one.
 */
package app.player;

import android.media.MediaPlayer;

public interface PlayerProvider {
	MediaPlayer createPlayer(Object tag);

	void attachPlayer(MediaPlayer player);
}
