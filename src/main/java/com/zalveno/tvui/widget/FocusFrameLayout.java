/*
 * Hands its focus behaviour to a FocusHelper. Focus changes, key presses, child focus requests,
 * focusable collection, drawing and drawing order all go through the helper, and the helper's
 * selection callback reaches the ChildSelectListener set here. While no child holds focus, the
 * helper offers only this layout as a focusable. D-pad keys therefore arrive in onKeyDown and move
 * the helper's selection instead of the real focus.
 */
package com.zalveno.tvui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.dialog.ChildSelectListener;

import java.util.ArrayList;

/**
 * A FrameLayout for remote-control focus: one child is selected, moved by the D-pad, scaled and
 * outlined by a sliding highlight.
 */
public class FocusFrameLayout extends FrameLayout {
    private ChildSelectListener childSelectListener;
    /**
     * The listener is read when the callback fires, so it may be set after construction or left
     * null.
     */
    private final FocusHelper focus = new FocusHelper(this, (child, selected) -> {
        if (childSelectListener != null) {
            childSelectListener.onChildViewSelected(child, selected);
        }
    });

    public FocusFrameLayout(Context context) {
        super(context);
        init();
    }

    public FocusFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Focusable so the layout itself can take focus. Drawing order is enabled so
        // getChildDrawingOrder can draw the selected child last.
        setFocusable(true);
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
     * Puts the highlight onto the selected child at once, e.g. after requestFocus.
     */
    public void refreshFocus() {
        focus.refresh();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        focus.onFocusChanged(gainFocus);
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        // The helper returns false when the layout isn't focusable or a child already holds focus;
        // the children are then collected as usual.
        if (!focus.addFocusables(views, focusableMode)) {
            super.addFocusables(views, direction, focusableMode);
        }
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        // Called after the framework records the focused child, so the helper's selection follows
        // a child that took focus itself.
        focus.onChildFocused(child);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The helper consumes a D-pad move that finds a neighbour, and CENTER/ENTER while a child
        // is selected. Anything else falls to FrameLayout.
        return focus.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return focus.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The first pass draws the shadow beneath the children, plus the highlight when it is not
        // drawn on top. The second pass draws the highlight over them.
        focus.draw(canvas, false);
        super.dispatchDraw(canvas);
        focus.draw(canvas, true);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // With three children and the second one selected, the order is 0, 2, 1.
        return focus.getChildDrawingOrder(childCount, i);
    }
}
