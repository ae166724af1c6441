/*
 * Lays children on a grid whose cell size is worked out while measuring. onMeasure stores
 * cellWidth and cellHeight in fields and measures every visible child to the exact size of its
 * span. onLayout then places children from those stored sizes, so layout relies on the latest
 * measure pass. setCellCount and setCellGap only store values and request a new layout.
 */
package net.wellenia.ui.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A grid of countX by countY equal cells with gaps between them. Each child takes the cells its
 * LayoutParams name. The cell width divides the layout's width; the cell height divides its
 * height when that is fixed, and otherwise is the tallest child's height per row.
 */
public class PagedViewCellLayout extends ViewGroup {
    /**
     * Both counts divide sizes in onMeasure, so they must stay above zero.
     */
    private int countX = 1;
    private int countY = 1;
    private int widthGap;
    private int heightGap;
    /**
     * Written by onMeasure and read by onLayout and the span helpers.
     */
    private int cellWidth;
    private int cellHeight;

    public PagedViewCellLayout(Context context) {
        super(context);
    }

    public PagedViewCellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagedViewCellLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCellCount(int xCount, int yCount) {
        this.countX = xCount;
        this.countY = yCount;
        requestLayout();
    }

    public void setCellGap(int widthGap, int heightGap) {
        this.widthGap = widthGap;
        this.heightGap = heightGap;
        requestLayout();
    }

    /**
     * Adds the child at index (-1: last) with the given view id. A child whose cells lie outside
     * the grid is not added, and false is returned.
     */
    public boolean addViewToCellLayout(View child, int index, int childId, LayoutParams params) {
        // With countX 4, a child at cellX 3 spanning 2 ends at 5, past 4, and is rejected; at
        // cellX 2 it fits.
        if (params.cellX < 0 || params.cellY < 0 || params.cellHSpan < 1 || params.cellVSpan < 1
                || params.cellX + params.cellHSpan > countX || params.cellY + params.cellVSpan > countY) {
            return false;
        }
        child.setId(childId);
        addView(child, index, params);
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = widthMode == MeasureSpec.UNSPECIFIED ? getSuggestedMinimumWidth()
                : MeasureSpec.getSize(widthMeasureSpec);
        // Integer division drops the remainder: width 1000, padding 20 and 20, countX 4 and gap 10
        // give (1000 - 40 - 30) / 4 = 232, leaving 2 pixels unused. A negative result is clamped
        // to 0.
        cellWidth = Math.max(0, (width - getPaddingLeft() - getPaddingRight() - (countX - 1) * widthGap) / countX);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int count = getChildCount();
        if (heightMode == MeasureSpec.EXACTLY) {
            cellHeight = Math.max(0, (heightSize - getPaddingTop() - getPaddingBottom() - (countY - 1) * heightGap) / countY);
        } else {
            // Without an exact height, each visible child is measured at its span width with free
            // height, and its height minus the inner gaps is shared over its rows. The largest
            // share becomes the cell height: a child 210 tall spanning 2 rows with gap 10 gives
            // (210 - 10) / 2 = 100.
            cellHeight = 0;
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // Uses the cellWidth computed above, so the width step must come first.
                child.measure(MeasureSpec.makeMeasureSpec(spanWidth(lp), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int rowHeight = (child.getMeasuredHeight() - (lp.cellVSpan - 1) * heightGap) / lp.cellVSpan;
                cellHeight = Math.max(cellHeight, rowHeight);
            }
        }
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Every visible child is measured to exactly its span, whatever size it asked for.
            child.measure(MeasureSpec.makeMeasureSpec(spanWidth(lp), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(spanHeight(lp), MeasureSpec.EXACTLY));
        }
        // countY 3, cellHeight 100, gap 10 and no padding give 320, which resolveSize then caps by
        // an AT_MOST limit or replaces with an EXACTLY size.
        int height = getPaddingTop() + getPaddingBottom() + countY * cellHeight + (countY - 1) * heightGap;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // The left edge is the padding plus one cell pitch per column: cellX 2 with cellWidth
            // 232, gap 10 and left padding 20 gives 20 + 2 * 242 = 504.
            int left = getPaddingLeft() + lp.cellX * (cellWidth + widthGap);
            int top = getPaddingTop() + lp.cellY * (cellHeight + heightGap);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    private int spanWidth(LayoutParams lp) {
        return lp.cellHSpan * cellWidth + (lp.cellHSpan - 1) * widthGap;
    }

    private int spanHeight(LayoutParams lp) {
        return lp.cellVSpan * cellHeight + (lp.cellVSpan - 1) * heightGap;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Params of any other type fail this check and are converted by
        // generateLayoutParams(ViewGroup.LayoutParams).
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(0, 0, 1, 1);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Only width and height come from the XML attributes; the cell fields keep their defaults
        // of cell (0, 0) with a 1x1 span.
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // The given params are discarded; the child lands in cell (0, 0) with a 1x1 span.
        return new LayoutParams(0, 0, 1, 1);
    }

    /**
     * The child's first cell and how many cells it spans across and down.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int cellX;
        public int cellY;
        public int cellHSpan = 1;
        public int cellVSpan = 1;

        public LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan) {
            // This layout's measuring never reads the width and height passed here.
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
            this.cellHSpan = cellHSpan;
            this.cellVSpan = cellVSpan;
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }
}
