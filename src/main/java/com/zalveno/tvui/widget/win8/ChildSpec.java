package com.zalveno.tvui.widget.win8;

import android.view.View;

/**
 * A cell of a Win8Layout: its view, its position among the cells and its row and column spans.
 */
public class ChildSpec {
    public final View view;
    public final int position;
    public final int rowSpan;
    public final int colSpan;

    public ChildSpec(View view, int position, int rowSpan, int colSpan) {
        this.view = view;
        this.position = position;
        this.rowSpan = rowSpan;
        this.colSpan = colSpan;
    }
}
