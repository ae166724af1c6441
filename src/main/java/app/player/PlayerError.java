/*
 * Kinds of failure passed to a screen's error handler.
 */
package app.player;

public enum PlayerError {
	MEDIA_ERROR,
	NETWORK_ERROR,
	PLAYINFO_ERROR,
	AUTH_ERROR,
	UNKOWN_ERROR
}
