package com.zalveno.tvui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import app.dialog.ChildSelectListener;

import java.util.ArrayList;

/**
 * A LinearLayout for remote-control focus: one child is selected, moved by the D-pad, scaled and
 * outlined by a sliding highlight. Subclasses may override onChildViewSelected, which by default
 * tells the listener.
 */
public class FocusLinearLayout extends LinearLayout {
    private final FocusHelper focus = new FocusHelper(this, (child, selected) -> onChildViewSelected(child, selected));
    private ChildSelectListener childSelectListener;

    public FocusLinearLayout(Context context) {
        super(context);
        init();
    }

    public FocusLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setFocusable(true);
        setChildrenDrawingOrderEnabled(true);
    }

    public void onChildViewSelected(View child, boolean selected) {
        if (childSelectListener != null) {
            childSelectListener.onChildViewSelected(child, selected);
        }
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

    /**
     * When true the highlight is drawn around the child's content, inside its padding.
     */
    public void setExcludePadding(boolean exclude) {
        focus.setExcludePadding(exclude);
    }

    /**
     * When true the selected child keeps its highlight and selection while the layout has no
     * focus.
     */
    public void setKeepFocus(boolean keep) {
        focus.setKeepFocus(keep);
    }

    /**
     * When false the highlight is drawn beneath the children.
     */
    public void setDrawFocusOnTop(boolean onTop) {
        focus.setDrawOnTop(onTop);
    }

    public int getSelectedViewIndex() {
        return focus.getSelectedIndex();
    }

    public void setSelectedViewIndex(int index) {
        focus.setSelectedIndex(index);
    }

    /**
     * Puts the highlight onto the selected child at once, e.g. after requestFocus.
     */
    public void refreshFocus() {
        focus.refresh();
    }

    public void focusFirstChild() {
        focus.focusFirst();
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
}
