/*
 * A mask layout that adds a title view at its top edge, animated downward when shown, and carries
 * a Titled value that callers set and read back.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import com.zalveno.tvui.widget.MaskLayout;
import com.zalveno.tvui.widget.mask.MaskAnimDirection;

public class MaskView extends MaskLayout {

    /**
     * Only stored and returned for callers; no code in this class reads it.
     */
    private Titled playVideoInfo;
    private MaskTitleView contentView;

    public MaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addMaskContent();
    }

    private void addMaskContent() {
        contentView = new MaskTitleView(getContext());
        addMaskItem(contentView, Gravity.TOP, MaskAnimDirection.DOWN);
    }

    public void setPlayVideoInfo(Titled playVideoInfo) {
        this.playVideoInfo = playVideoInfo;
    }

    public Titled getPlayVideoInfo() {
        return playVideoInfo;
    }
}
