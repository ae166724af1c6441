package com.zalveno.tvui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalveno.tvui.widget.win8.ChildSpec;
import com.zalveno.tvui.widget.win8.FixedMode;

import app.dialog.ChildSelectListener;
import app.dialog.FocusMovingListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Metro grid of cells with remote-control focus. Each cell spans rows x cols grid units and the
 * cells flow column by column (row by row when the scroll direction is vertical), each into the
 * first free place. A column is as wide as the widest cell share in it (a cell spanning n columns
 * gives each (width - (n - 1) * gap) / n), a row as high as its highest share; cells keep the size
 * their views ask for. The grid block sits in the padding by the layout's gravity.
 * <p>
 * A layout read by setLayout is a JSONObject:
 * <pre>
 * { "rows": 2,                       // rows of the grid ("cols" when scrolling vertically)
 *   "cells": [ { "row": 2, "col": 1 }, { "row": 1, "col": 2, "id": "..." }, ... ] }
 * </pre>
 * Cell i is made by the ViewCreator as createView(i, row, col, cell); "row" and "col" are its
 * spans (default 1) and the other keys are the creator's.
 */
public class Win8Layout extends RelativeLayout {
    /**
     * Makes the view of a cell; row and col are the cell's spans.
     */
    public interface ViewCreator {
        View createView(int position, int row, int col, JSONObject cell);
    }

    private ChildSelectListener childSelectListener;
    private final FocusHelper focus = new FocusHelper(this, (child, selected) -> {
        if (childSelectListener != null) {
            childSelectListener.onChildViewSelected(child, selected);
        }
    });
    private int gap = 0;
    private boolean horizontal = true;
    private FixedMode fixedMode = null;
    private int fixedRows = 1;
    private int fixedCols = 1;
    private int lines = 1;
    private boolean lazyLoad = false;
    private JSONObject layout;
    private ViewCreator creator;
    private boolean built = false;
    private int[] columnX = new int[0];
    private int[] rowY = new int[0];
    private int contentWidth;
    private int contentHeight;

    public Win8Layout(Context context) {
        super(context);
        init();
    }

    public Win8Layout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setFocusable(true);
        setChildrenDrawingOrderEnabled(true);
        // A grid taller than its page still shows its last row in the bottom padding.
        setClipToPadding(false);
    }

    public void setOnChildViewSelectedListener(ChildSelectListener l) {
        childSelectListener = l;
    }

    public void setOnMovingFocusListener(FocusMovingListener l) {
        focus.setMovingListener(l);
    }

    public void setFocusHighlightDrawable(int res) {
        focus.setHighlight(res);
    }

    public void setFocusShadowDrawable(int res) {
        focus.setShadow(res);
    }

    public void setFocusScale(float scaleX, float scaleY) {
        focus.setScale(scaleX, scaleY);
    }

    public void setFocusMovingDuration(long millis) {
        focus.setDuration(millis);
    }

    /**
     * Switches the focus highlight, shadow and scale on or off (on by default).
     */
    public void setFocusEffectEnabled(boolean enabled) {
        focus.setEnabled(enabled);
    }

    /**
     * When true, RIGHT from the last cell goes to the first and LEFT from the first to the last.
     */
    public void setFocusLoop(boolean loop) {
        focus.setLoop(loop);
    }

    public void setSelectedViewIndex(int index) {
        focus.setSelectedIndex(index);
    }

    /**
     * Selects the first cell after the fixed views (the first cell if there are none).
     */
    public void selectDefault() {
        int index = getFixedCount();
        setSelectedViewIndex(index < getChildCount() ? index : 0);
        focus.refresh();
    }

    public void focusFirstChild() {
        focus.focusFirst();
    }

    /**
     * Space between cells, in pixels.
     */
    public void setGap(int gap) {
        this.gap = gap;
        requestLayout();
    }

    /**
     * @param mode FixedBoth for a grid of exactly rows x cols cells, null for a growing grid
     */
    public void setFixedMode(FixedMode mode, int rows, int cols) {
        fixedMode = mode;
        fixedRows = rows;
        fixedCols = cols;
        requestLayout();
    }

    /**
     * @param direction View.SCROLL_AXIS_HORIZONTAL (the default: cells flow column by column) or
     *                  View.SCROLL_AXIS_VERTICAL (row by row)
     */
    public void setScrollDirection(int direction) {
        horizontal = direction != View.SCROLL_AXIS_VERTICAL;
        requestLayout();
    }

    /**
     * When true, setLayout only keeps the layout and the cells are made by showChildren.
     */
    public void setLazyLoad(boolean lazy) {
        lazyLoad = lazy;
    }

    /**
     * Takes a layout (see the class comment) and the creator of its cells, and makes the cells
     * now unless lazy loading is on. The cells of an earlier layout go.
     */
    public void setLayout(JSONObject layout, ViewCreator creator) {
        this.layout = layout;
        this.creator = creator;
        built = false;
        if (!lazyLoad) {
            build();
        }
    }

    /**
     * Makes the cells of the layout if they have not been made yet.
     */
    public void showChildren() {
        if (!built) {
            build();
        }
    }

    /**
     * Makes the cells of the layout again, asking the creator anew for each.
     */
    public void refresh() {
        build();
    }

    private void build() {
        built = true;
        int fixed = getFixedCount();
        if (getChildCount() > fixed) {
            removeViews(fixed, getChildCount() - fixed);
        }
        if (layout == null || creator == null) {
            return;
        }
        lines = Math.max(1, layout.optInt(horizontal ? "rows" : "cols", 1));
        JSONArray cells = layout.optJSONArray("cells");
        if (cells == null) {
            return;
        }
        for (int i = 0; i < cells.length(); i++) {
            JSONObject cell = cells.optJSONObject(i);
            if (cell == null) {
                continue;
            }
            int row = Math.max(1, cell.optInt("row", 1));
            int col = Math.max(1, cell.optInt("col", 1));
            View view = creator.createView(i, row, col, cell);
            if (view != null) {
                addView(view, row, col);
            }
        }
    }

    /**
     * Adds a cell after the others.
     */
    public void addView(View child, int rowSpan, int colSpan) {
        addView(child, -1, newParams(child, rowSpan, colSpan, false));
    }

    /**
     * Adds a cell at index among the cells that follow the fixed views.
     */
    public void addViewAt(int index, View child, int rowSpan, int colSpan) {
        int at = Math.min(getFixedCount() + Math.max(0, index), getChildCount());
        addView(child, at, newParams(child, rowSpan, colSpan, false));
    }

    /**
     * Adds a cell after the fixed views added before it; fixed views stay ahead of every other
     * cell and are kept when a layout's cells are replaced.
     */
    public void addFixedView(View child, int rowSpan, int colSpan) {
        addView(child, getFixedCount(), newParams(child, rowSpan, colSpan, true));
    }

    /**
     * Removes a cell; if it was selected, the cell that takes its place is selected.
     */
    public void removeChild(View child) {
        int index = indexOfChild(child);
        if (index < 0) {
            return;
        }
        boolean wasSelected = child == focus.getSelected();
        removeView(child);
        if (wasSelected && getChildCount() > 0) {
            setSelectedViewIndex(Math.min(index, getChildCount() - 1));
        }
    }

    /**
     * Removes the cells of the specs, then runs onRemoved if given.
     */
    public void removeChildren(Runnable onRemoved, ChildSpec... specs) {
        for (ChildSpec spec : specs) {
            removeChild(spec.view);
        }
        if (onRemoved != null) {
            onRemoved.run();
        }
    }

    private int getFixedCount() {
        int n = 0;
        while (n < getChildCount() && ((LayoutParams) getChildAt(n).getLayoutParams()).fixed) {
            n++;
        }
        return n;
    }

    private LayoutParams newParams(View child, int rowSpan, int colSpan, boolean fixed) {
        ViewGroup.LayoutParams source = child.getLayoutParams();
        LayoutParams lp = source != null ? new LayoutParams(source)
                : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.rowSpan = Math.max(1, rowSpan);
        lp.colSpan = Math.max(1, colSpan);
        lp.fixed = fixed;
        return lp;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minorCount = fixedMode != null ? (horizontal ? fixedRows : fixedCols) : lines;
        int majorCap = fixedMode != null ? (horizontal ? fixedCols : fixedRows) : Integer.MAX_VALUE;
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        List<boolean[]> taken = new ArrayList<boolean[]>();
        int cols = 0;
        int rows = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            lp.placed = false;
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(getChildMeasureSpec(unspecified, 0, lp.width),
                    getChildMeasureSpec(unspecified, 0, lp.height));
            int minorSpan = Math.min(horizontal ? lp.rowSpan : lp.colSpan, minorCount);
            int majorSpan = horizontal ? lp.colSpan : lp.rowSpan;
            for (int major = 0; !lp.placed && (long) major + majorSpan <= majorCap; major++) {
                for (int minor = 0; minor + minorSpan <= minorCount; minor++) {
                    if (isFree(taken, major, minor, majorSpan, minorSpan, minorCount)) {
                        for (int a = major; a < major + majorSpan; a++) {
                            for (int b = minor; b < minor + minorSpan; b++) {
                                taken.get(a)[b] = true;
                            }
                        }
                        lp.column = horizontal ? major : minor;
                        lp.row = horizontal ? minor : major;
                        lp.columns = horizontal ? majorSpan : minorSpan;
                        lp.rows = horizontal ? minorSpan : majorSpan;
                        lp.placed = true;
                        cols = Math.max(cols, lp.column + lp.columns);
                        rows = Math.max(rows, lp.row + lp.rows);
                        break;
                    }
                }
            }
        }
        int[] widths = new int[cols];
        int[] heights = new int[rows];
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (!lp.placed) {
                continue;
            }
            int w = (child.getMeasuredWidth() - gap * (lp.columns - 1)) / lp.columns;
            for (int k = lp.column; k < lp.column + lp.columns; k++) {
                widths[k] = Math.max(widths[k], w);
            }
            int h = (child.getMeasuredHeight() - gap * (lp.rows - 1)) / lp.rows;
            for (int k = lp.row; k < lp.row + lp.rows; k++) {
                heights[k] = Math.max(heights[k], h);
            }
        }
        columnX = offsets(widths);
        rowY = offsets(heights);
        contentWidth = cols > 0 ? columnX[cols - 1] + widths[cols - 1] : 0;
        contentHeight = rows > 0 ? rowY[rows - 1] + heights[rows - 1] : 0;
        setMeasuredDimension(
                resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    private int[] offsets(int[] sizes) {
        int[] at = new int[sizes.length];
        for (int k = 1; k < sizes.length; k++) {
            at[k] = at[k - 1] + sizes[k - 1] + gap;
        }
        return at;
    }

    private static boolean isFree(List<boolean[]> taken, int major, int minor, int majorSpan,
            int minorSpan, int minorCount) {
        while (taken.size() < major + majorSpan) {
            taken.add(new boolean[minorCount]);
        }
        for (int a = major; a < major + majorSpan; a++) {
            for (int b = minor; b < minor + minorSpan; b++) {
                if (taken.get(a)[b]) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int gravity = getGravity();
        int extraX = (r - l) - getPaddingLeft() - getPaddingRight() - contentWidth;
        int extraY = (b - t) - getPaddingTop() - getPaddingBottom() - contentHeight;
        int x0 = getPaddingLeft();
        int y0 = getPaddingTop();
        if (extraX > 0) {
            int h = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            x0 += h == Gravity.CENTER_HORIZONTAL ? extraX / 2 : (h == Gravity.RIGHT ? extraX : 0);
        }
        if (extraY > 0) {
            int v = gravity & Gravity.VERTICAL_GRAVITY_MASK;
            y0 += v == Gravity.CENTER_VERTICAL ? extraY / 2 : (v == Gravity.BOTTOM ? extraY : 0);
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (!lp.placed) {
                child.layout(0, 0, 0, 0);
                continue;
            }
            int x = x0 + columnX[lp.column];
            int y = y0 + rowY[lp.row];
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        focus.onFocusChanged(gainFocus);
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        if (!focus.addFocusables(views, focusableMode)) {
            super.addFocusables(views, direction, focusableMode);
        }
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        focus.onChildFocused(child);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return focus.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return focus.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        focus.draw(canvas, false);
        super.dispatchDraw(canvas);
        focus.draw(canvas, true);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        return focus.getChildDrawingOrder(childCount, i);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * A cell's spans, whether it is fixed, and where the last measure placed it.
     */
    public static class LayoutParams extends RelativeLayout.LayoutParams {
        int rowSpan = 1;
        int colSpan = 1;
        boolean fixed = false;
        boolean placed = false;
        int row;
        int column;
        int rows;
        int columns;

        LayoutParams(int width, int height) {
            super(width, height);
        }

        LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof LayoutParams) {
                LayoutParams lp = (LayoutParams) source;
                rowSpan = lp.rowSpan;
                colSpan = lp.colSpan;
                fixed = lp.fixed;
            }
        }
    }
}
