package com.zalveno.tvui.widget;

import android.view.View;

/**
 * Holds the contract of views that can be mirrored: the callers use only MirrorSource.
 */
public final class MirrorView {
    private MirrorView() {
    }

    /**
     * A view offering the part of itself that a reflection shows.
     */
    public interface MirrorSource {
        View getMirrorSourceView();
    }
}
