package com.zalveno.tvui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.zalveno.tvui.widget.mask.MaskAnimDirection;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * An overlay of mask items laid over a screen (the player's controls, a title bar...). Each item
 * sits at its gravity and slides or fades in and out in its direction when it is activated or
 * deactivated; a MaskItem child is told when it is shown and hidden, and OnMaskFocusListener
 * children when focus enters and leaves the mask.
 */
public class MaskLayout extends FrameLayout {
    private static final long ANIMATION_DURATION = 300;

    public interface MaskItem {
        void onAttach(MaskLayout parent);

        void onDetach(MaskLayout parent);
    }

    public interface OnMaskFocusListener {
        void onMaskFocused(MaskLayout mask);

        void onMaskBlurred(MaskLayout mask);
    }

    private final Map<View, MaskAnimDirection> directions = new WeakHashMap<View, MaskAnimDirection>();
    private final Set<View> hidden = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    private boolean maskFocused = false;
    private final ViewTreeObserver.OnGlobalFocusChangeListener globalFocusListener =
            (oldFocus, newFocus) -> updateMaskFocus();

    public MaskLayout(Context context) {
        super(context);
    }

    public MaskLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds a hidden item on top of the others.
     */
    public void addMaskItem(View item, int gravity, MaskAnimDirection direction) {
        insertMaskItem(item, gravity, direction, getChildCount());
    }

    /**
     * Adds a hidden item at index among the children (0 is the bottom one). Items show when
     * activated (activateChild, showItems); a MaskItem is told then, not here.
     */
    public void insertMaskItem(View item, int gravity, MaskAnimDirection direction, int index) {
        ViewGroup.LayoutParams source = item.getLayoutParams();
        LayoutParams lp = source != null ? new LayoutParams(source)
                : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = gravity;
        directions.put(item, direction);
        hidden.add(item);
        item.setVisibility(GONE);
        addView(item, Math.min(Math.max(0, index), getChildCount()), lp);
    }

    public void showItems(List<Integer> ids) {
        for (Integer id : ids) {
            activateChild(id);
        }
    }

    public void hideItems(List<Integer> ids) {
        for (Integer id : ids) {
            deactivateChild(id);
        }
    }

    /**
     * Shows the item with the id, if it is hidden.
     */
    public void activateChild(int id) {
        View item = findItem(id);
        if (item == null || !hidden.remove(item)) {
            return;
        }
        animate(item, true);
        if (item instanceof MaskItem) {
            ((MaskItem) item).onAttach(this);
        }
    }

    /**
     * Hides the item with the id, if it is shown.
     */
    public void deactivateChild(int id) {
        View item = findItem(id);
        if (item == null || !hidden.add(item)) {
            return;
        }
        if (item instanceof MaskItem) {
            ((MaskItem) item).onDetach(this);
        }
        animate(item, false);
    }

    private View findItem(int id) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getId() == id) {
                return getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Slides (or, for CENTER, grows and fades) the item in, or out and then away (GONE). Out of
     * place it is moved one of its sizes back against its direction.
     */
    private void animate(final View item, final boolean show) {
        MaskAnimDirection direction = directions.get(item);
        int width = item.getWidth() > 0 ? item.getWidth() : getWidth();
        int height = item.getHeight() > 0 ? item.getHeight() : getHeight();
        float x = 0;
        float y = 0;
        float scale = 1;
        float alpha = 1;
        switch (direction != null ? direction : MaskAnimDirection.CENTER) {
        case UP:
            y = height;
            break;
        case DOWN:
            y = -height;
            break;
        case LEFT:
            x = width;
            break;
        case RIGHT:
            x = -width;
            break;
        default:
            scale = 0.5f;
            alpha = 0;
            break;
        }
        item.animate().cancel();
        if (show) {
            item.setVisibility(VISIBLE);
            item.setTranslationX(x);
            item.setTranslationY(y);
            item.setScaleX(scale);
            item.setScaleY(scale);
            item.setAlpha(alpha);
            item.animate().translationX(0).translationY(0).scaleX(1).scaleY(1).alpha(1)
                    .setDuration(ANIMATION_DURATION);
        } else {
            item.animate().translationX(x).translationY(y).scaleX(scale).scaleY(scale).alpha(alpha)
                    .setDuration(ANIMATION_DURATION).withEndAction(() -> {
                        if (hidden.contains(item)) {
                            item.setVisibility(GONE);
                        }
                    });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalFocusChangeListener(globalFocusListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalFocusChangeListener(globalFocusListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        updateMaskFocus();
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        updateMaskFocus();
    }

    @Override
    public void clearChildFocus(View child) {
        super.clearChildFocus(child);
        updateMaskFocus();
    }

    private void updateMaskFocus() {
        boolean focused = hasFocus();
        if (focused == maskFocused) {
            return;
        }
        maskFocused = focused;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof OnMaskFocusListener) {
                if (focused) {
                    ((OnMaskFocusListener) child).onMaskFocused(this);
                } else {
                    ((OnMaskFocusListener) child).onMaskBlurred(this);
                }
            }
        }
    }
}
