/*
 * Builds a PlayItem from the intent that opened the player.
 */
package app.player;

import android.content.Context;
import android.content.Intent;

public interface PlayItemFactory {
	PlayItem create(Context context, Intent intent);
}
