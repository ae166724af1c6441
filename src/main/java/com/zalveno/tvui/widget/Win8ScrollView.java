package com.zalveno.tvui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import app.dialog.ChildSelectListener;

/**
 * Horizontal scroller around one Win8Layout. It listens to the layout's selection: a cell that
 * comes within the left threshold of the visible edge scrolls the view so that the cell ends the
 * right edge padding short of the right edge, and a cell within the right threshold scrolls it so
 * that the cell starts the left edge padding after the left edge.
 */
public class Win8ScrollView extends HorizontalScrollView implements ChildSelectListener {
    private Win8Layout win8;
    private int leftPadding = 0;
    private int rightPadding = 0;
    private int leftThreshold = 0;
    private int rightThreshold = 0;

    public Win8ScrollView(Context context) {
        super(context);
        init(context);
    }

    public Win8ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        win8 = new Win8Layout(context);
        win8.setOnChildViewSelectedListener(this);
        addView(win8, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public Win8Layout getWin8() {
        return win8;
    }

    /**
     * Space kept between a cell scrolled to an edge and that edge.
     */
    public void setEdgePadding(int left, int right) {
        leftPadding = left;
        rightPadding = right;
    }

    public int getLeftPadding() {
        return leftPadding;
    }

    public int getRightPadding() {
        return rightPadding;
    }

    public void setLeftScrollThreshold(int threshold) {
        leftThreshold = threshold;
    }

    public void setRightScrollThreshold(int threshold) {
        rightThreshold = threshold;
    }

    @Override
    public void onChildViewSelected(View child, boolean selected) {
        if (!selected || child == null) {
            return;
        }
        int left = win8.getLeft() + child.getLeft();
        int right = win8.getLeft() + child.getRight();
        if (left - getScrollX() < leftThreshold) {
            smoothScrollTo(right + rightPadding - getWidth(), 0);
        } else if (getWidth() - (right - getScrollX()) < rightThreshold) {
            smoothScrollTo(left - leftPadding, 0);
        }
    }
}
