package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A HorizontalScrollView holding one horizontal row (its child box) that callers fill; the
 * layout gives it no child of its own.
 */
public class LayoutHorizontalScrollView extends HorizontalScrollView {
    private final LinearLayout childBox;

    public LayoutHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        childBox = new LinearLayout(context);
        childBox.setOrientation(LinearLayout.HORIZONTAL);
        addView(childBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public LinearLayout getChildBox() {
        return childBox;
    }
}
