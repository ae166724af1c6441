/*
 * Holds one fixed integer constant, named as the id of the mask view.
 */
package app.player;

public final class PlayIds {
    public static final int maskViewId = 2131361841;
}
