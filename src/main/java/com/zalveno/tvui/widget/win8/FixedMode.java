package com.zalveno.tvui.widget.win8;

/**
 * How a Win8Layout bounds its grid. FixedBoth: both the row and the column count are fixed, so
 * the grid holds rows x cols cells and does not grow; cells that find no room are left out.
 */
public enum FixedMode {
    FixedBoth
}
