package com.zalveno.tvui.widget;

import android.view.View;

/**
 * A child of a focus container that wants the highlight around one of its own views (the
 * returned view, inside the child) instead of around its whole bounds.
 */
public interface FocusPosViewProvider {
    View getFocusPosView();
}
