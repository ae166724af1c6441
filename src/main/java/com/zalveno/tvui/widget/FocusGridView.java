package com.zalveno.tvui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import app.dialog.ChildSelectListener;

/**
 * A GridView for remote-control focus. The D-pad moves the grid's own selection; the selected
 * item is scaled and outlined by a highlight that slides from item to item, in place of the
 * list selector.
 */
public class FocusGridView extends GridView {
    private ChildSelectListener childSelectListener;
    private final FocusHelper focus = new FocusHelper(this, (child, selected) -> {
        if (childSelectListener != null) {
            childSelectListener.onChildViewSelected(child, selected);
        }
    });

    public FocusGridView(Context context) {
        super(context);
        init();
    }

    public FocusGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setFocusable(true);
        setSelector(new ColorDrawable(0));
        setChildrenDrawingOrderEnabled(true);
    }

    public void setOnChildViewSelectedListener(ChildSelectListener l) {
        childSelectListener = l;
    }

    /**
     * @param res drawable resource of the highlight, 0 for none
     */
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

    public void setSelectedViewIndex(int position) {
        setSelection(position);
    }

    /**
     * Puts the highlight onto the selected item at once, e.g. after requestFocus.
     */
    public void refreshFocus() {
        updateSelection();
        focus.refresh();
    }

    /**
     * Goes back to the first item and forgets where the highlight was, so the next focus starts
     * there without sliding.
     */
    public void resetFocus() {
        setSelection(0);
        focus.select(null);
        focus.refresh();
    }

    /**
     * Follows the grid's selection: the item under getSelectedView becomes the highlighted one,
     * and items left over from recycling lose their scale.
     */
    private void updateSelection() {
        View view = getSelectedView();
        focus.select(view);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != view && (child.getScaleX() != 1.0f || child.getScaleY() != 1.0f)) {
                child.setScaleX(1.0f);
                child.setScaleY(1.0f);
            }
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        updateSelection();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        updateSelection();
        focus.onFocusChanged(gainFocus);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = super.onKeyDown(keyCode, event);
        updateSelection();
        return handled;
    }

    /**
     * CENTER/ENTER clicks the selected item's view (or its first child with a click listener);
     * items without one get the grid's item click.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            View clickable = findClickable(getSelectedView());
            if (clickable != null) {
                clickable.performClick();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    private static View findClickable(View view) {
        if (view == null || view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findClickable(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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

    /**
     * Adapter of a FocusGridView: subclasses give the item views through getItemView, which may
     * return null for an item that has no view yet; an empty view stands in for it.
     */
    public abstract static class GridAdapter extends BaseAdapter {
        public abstract View getItemView(int position, View convertView, ViewGroup parent);

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = getItemView(position, convertView, parent);
            return view != null ? view : new View(parent.getContext());
        }
    }
}
