/*
 * Holds two fixed integer constants named for mask padding and mask size.
 */
package app.player;

public final class PlayDimens {
    public static final int dimenMaskPadding = 2131165787;
    public static final int dimenMaskSize = 2131165909;
}
