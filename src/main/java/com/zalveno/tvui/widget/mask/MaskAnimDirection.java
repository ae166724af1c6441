package com.zalveno.tvui.widget.mask;

/**
 * The way a mask item moves when it is shown: UP slides in upwards from below its place, DOWN
 * downwards from above, LEFT leftwards from the right, RIGHT rightwards from the left, CENTER
 * grows out of its centre while fading in. Hiding runs the same way backwards.
 */
public enum MaskAnimDirection {
    UP, DOWN, LEFT, RIGHT, CENTER
}
