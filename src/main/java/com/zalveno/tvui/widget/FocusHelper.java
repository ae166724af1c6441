package com.zalveno.tvui.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import app.dialog.ChildSelectListener;
import app.dialog.FocusMovingListener;

import java.util.ArrayList;

/**
 * The focus effect shared by the focus containers. The host keeps focus itself (or lets a child
 * take it) and one child is selected: the D-pad moves the selection to the nearest visible child
 * in that direction, CENTER/ENTER clicks it, the selected child is scaled and drawn last, and the
 * highlight and shadow drawables are drawn around it, sliding from the previous child over the
 * moving duration.
 */
class FocusHelper {
    private final ViewGroup host;
    private final ChildSelectListener listener;
    private FocusMovingListener movingListener;
    private Drawable highlight;
    private Drawable shadow;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private long duration = 300;
    private boolean excludePadding = false;
    private boolean keepFocus = false;
    private boolean drawOnTop = true;
    private boolean enabled = true;
    private boolean loop = false;

    private View selected;
    private int pendingIndex = -1;
    private boolean announced = false;
    private boolean pressed = false;

    private final Rect fromRect = new Rect();
    private final Rect drawnRect = new Rect();
    private boolean drawn = false;
    private long animationStart = -1;

    /**
     * @param listener told of every selection change of the host, after the child's own selected
     *            state follows it
     */
    FocusHelper(ViewGroup host, ChildSelectListener listener) {
        this.host = host;
        this.listener = (child, selected) -> {
            child.setSelected(selected);
            listener.onChildViewSelected(child, selected);
        };
    }

    void setHighlight(int res) {
        highlight = res == 0 ? null : host.getContext().getDrawable(res);
        host.invalidate();
    }

    void setShadow(int res) {
        shadow = res == 0 ? null : host.getContext().getDrawable(res);
        host.invalidate();
    }

    void setScale(float x, float y) {
        scaleX = x;
        scaleY = y;
        if (isShowing() && selected != null) {
            applyScale(selected, true);
        }
    }

    void setDuration(long millis) {
        duration = millis;
    }

    void setMovingListener(FocusMovingListener l) {
        movingListener = l;
    }

    void setExcludePadding(boolean exclude) {
        excludePadding = exclude;
        host.invalidate();
    }

    void setKeepFocus(boolean keep) {
        keepFocus = keep;
    }

    void setDrawOnTop(boolean onTop) {
        drawOnTop = onTop;
        host.invalidate();
    }

    void setLoop(boolean loop) {
        this.loop = loop;
    }

    /**
     * Switches highlight, shadow and scale on or off together.
     */
    void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (selected != null) {
            applyScale(selected, isShowing());
        }
        host.invalidate();
    }

    /**
     * The selected child, or null. An index set before its child existed is taken up here.
     */
    View getSelected() {
        if (selected != null && selected.getParent() != host) {
            selected = null;
            announced = false;
        }
        if (selected == null && pendingIndex >= 0 && pendingIndex < host.getChildCount()) {
            selected = host.getChildAt(pendingIndex);
            pendingIndex = -1;
        }
        return selected;
    }

    int getSelectedIndex() {
        View v = getSelected();
        return v != null ? host.indexOfChild(v) : pendingIndex;
    }

    void setSelectedIndex(int index) {
        if (index < 0 || index >= host.getChildCount()) {
            select(null);
            pendingIndex = index;
        } else {
            pendingIndex = -1;
            select(host.getChildAt(index));
        }
    }

    /**
     * Makes view the selected child. While the highlight shows, the old child is told it lost the
     * selection, the new one that it has it, and the highlight slides over.
     */
    void select(View view) {
        View old = getSelected();
        if (view == old) {
            return;
        }
        boolean showing = isShowing();
        if (old != null && announced) {
            applyScale(old, false);
            announced = false;
            listener.onChildViewSelected(old, false);
        }
        selected = view;
        pendingIndex = -1;
        if (view != null && showing) {
            startMove();
            applyScale(view, true);
            announced = true;
            listener.onChildViewSelected(view, true);
        }
        host.invalidate();
    }

    /**
     * Puts the highlight straight onto the selected child (the first visible child if none is
     * selected), without sliding.
     */
    void refresh() {
        if (getSelected() == null) {
            selected = firstVisible();
        }
        drawn = false;
        animationStart = -1;
        if (selected != null) {
            applyScale(selected, isShowing());
            if (isShowing() && !announced) {
                announced = true;
                listener.onChildViewSelected(selected, true);
            }
        }
        host.invalidate();
    }

    /**
     * Focus from outside enters the host itself, which then shows its selected child, and the host
     * keeps it while the D-pad moves the selection: the host alone is a focusable unless a child
     * has taken focus itself. Returns false when the children are to be added as usual.
     */
    boolean addFocusables(ArrayList<View> views, int focusableMode) {
        if (!host.isFocusable() || host.getFocusedChild() != null) {
            return false;
        }
        boolean touchOnly = (focusableMode & View.FOCUSABLES_TOUCH_MODE) == View.FOCUSABLES_TOUCH_MODE;
        if (host.getVisibility() == View.VISIBLE && host.isEnabled()
                && (!touchOnly || host.isFocusableInTouchMode())) {
            views.add(host);
        }
        return true;
    }

    void focusFirst() {
        select(firstVisible());
        refresh();
    }

    void onFocusChanged(boolean gainFocus) {
        View view = getSelected();
        if (gainFocus) {
            if (view == null) {
                view = selected = firstVisible();
            }
            if (view != null && !announced) {
                applyScale(view, true);
                announced = true;
                listener.onChildViewSelected(view, true);
            }
        } else if (!keepFocus && !host.hasFocus() && view != null && announced) {
            applyScale(view, false);
            announced = false;
            listener.onChildViewSelected(view, false);
        }
        host.invalidate();
    }

    /**
     * A child (or a view inside it) took focus itself: the selection follows it.
     */
    void onChildFocused(View child) {
        if (child != getSelected()) {
            select(child);
        } else if (!announced) {
            onFocusChanged(true);
        }
    }

    boolean onKeyDown(int keyCode, KeyEvent event) {
        int direction;
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_LEFT:
            direction = View.FOCUS_LEFT;
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            direction = View.FOCUS_RIGHT;
            break;
        case KeyEvent.KEYCODE_DPAD_UP:
            direction = View.FOCUS_UP;
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            direction = View.FOCUS_DOWN;
            break;
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
            pressed = true;
            return getSelected() != null;
        default:
            return false;
        }
        View from = getSelected();
        View next = findNext(from, direction);
        if (next == null) {
            return false;
        }
        select(next);
        if (movingListener != null) {
            movingListener.onFocusMoving(direction, from, next);
        }
        return true;
    }

    boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            boolean wasPressed = pressed;
            pressed = false;
            View view = getSelected();
            if (wasPressed && view != null) {
                view.performClick();
                return true;
            }
        }
        return false;
    }

    /**
     * The selected child is drawn last, so its scaled edges lie over its neighbours.
     */
    int getChildDrawingOrder(int childCount, int i) {
        int index = selected != null ? host.indexOfChild(selected) : -1;
        if (index < 0 || index >= childCount) {
            return i;
        }
        if (i == childCount - 1) {
            return index;
        }
        return i < index ? i : i + 1;
    }

    /**
     * Draws the shadow beneath the children (above false) and the highlight on top of them or,
     * when it is not drawn on top, beneath them.
     */
    void draw(Canvas canvas, boolean above) {
        View view = getSelected();
        if (view == null || !isShowing() || view.getVisibility() != View.VISIBLE) {
            drawn = false;
            return;
        }
        Rect target = new Rect();
        targetRect(view, target);
        Rect rect = target;
        if (animationStart >= 0 && duration > 0) {
            float f = (float) (SystemClock.uptimeMillis() - animationStart) / duration;
            if (f < 1) {
                rect = new Rect(
                        (int) (fromRect.left + (target.left - fromRect.left) * f),
                        (int) (fromRect.top + (target.top - fromRect.top) * f),
                        (int) (fromRect.right + (target.right - fromRect.right) * f),
                        (int) (fromRect.bottom + (target.bottom - fromRect.bottom) * f));
                host.postInvalidateOnAnimation();
            } else {
                animationStart = -1;
            }
        }
        if (!above) {
            drawDrawable(canvas, rect, shadow);
        }
        if (above == drawOnTop) {
            drawDrawable(canvas, rect, highlight);
        }
        drawnRect.set(rect);
        drawn = true;
    }

    private boolean isShowing() {
        return enabled && (host.hasFocus() || keepFocus);
    }

    private void startMove() {
        if (drawn && duration > 0) {
            fromRect.set(drawnRect);
            animationStart = SystemClock.uptimeMillis();
        } else {
            animationStart = -1;
        }
    }

    private void applyScale(View view, boolean on) {
        float x = on && enabled ? scaleX : 1.0f;
        float y = on && enabled ? scaleY : 1.0f;
        if (view.getScaleX() == x && view.getScaleY() == y) {
            view.animate().cancel();
            return;
        }
        if (duration > 0 && view.isAttachedToWindow()) {
            view.animate().scaleX(x).scaleY(y).setDuration(duration);
        } else {
            view.setScaleX(x);
            view.setScaleY(y);
        }
    }

    /**
     * The child's bounds (or its FocusPosViewProvider view's), less its padding when asked, grown
     * by the focus scale about the child's centre, in host coordinates.
     */
    private void targetRect(View child, Rect out) {
        View inner = child instanceof FocusPosViewProvider
                ? ((FocusPosViewProvider) child).getFocusPosView() : null;
        if (inner != null && inner != child) {
            out.set(0, 0, inner.getWidth(), inner.getHeight());
            View v = inner;
            while (v != child && v.getParent() instanceof View) {
                out.offset(v.getLeft(), v.getTop());
                v = (View) v.getParent();
            }
        } else {
            out.set(0, 0, child.getWidth(), child.getHeight());
            inner = child;
        }
        if (excludePadding) {
            out.left += inner.getPaddingLeft();
            out.top += inner.getPaddingTop();
            out.right -= inner.getPaddingRight();
            out.bottom -= inner.getPaddingBottom();
        }
        float sx = enabled ? scaleX : 1.0f;
        float sy = enabled ? scaleY : 1.0f;
        float px = child.getWidth() / 2f;
        float py = child.getHeight() / 2f;
        out.set((int) (px + (out.left - px) * sx), (int) (py + (out.top - py) * sy),
                (int) (px + (out.right - px) * sx), (int) (py + (out.bottom - py) * sy));
        out.offset(child.getLeft(), child.getTop());
    }

    private void drawDrawable(Canvas canvas, Rect rect, Drawable drawable) {
        if (drawable == null) {
            return;
        }
        Rect padding = new Rect();
        drawable.getPadding(padding);
        drawable.setBounds(rect.left - padding.left, rect.top - padding.top,
                rect.right + padding.right, rect.bottom + padding.bottom);
        drawable.draw(canvas);
    }

    View firstVisible() {
        for (int i = 0; i < host.getChildCount(); i++) {
            View v = host.getChildAt(i);
            if (v.getVisibility() == View.VISIBLE) {
                return v;
            }
        }
        return null;
    }

    private View lastVisible() {
        for (int i = host.getChildCount() - 1; i >= 0; i--) {
            View v = host.getChildAt(i);
            if (v.getVisibility() == View.VISIBLE) {
                return v;
            }
        }
        return null;
    }

    /**
     * The visible child nearest to from in the direction, weighing distance along the direction
     * 13 times more than sideways, as the framework's focus search does. With loop on, LEFT past
     * the first child goes to the last and RIGHT past the last to the first.
     */
    private View findNext(View from, int direction) {
        if (from == null) {
            return firstVisible();
        }
        Rect c = new Rect(from.getLeft(), from.getTop(), from.getRight(), from.getBottom());
        View best = null;
        long bestScore = Long.MAX_VALUE;
        for (int i = 0; i < host.getChildCount(); i++) {
            View v = host.getChildAt(i);
            if (v == from || v.getVisibility() != View.VISIBLE) {
                continue;
            }
            Rect r = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            long major;
            long minor;
            // A candidate lies beyond the edge of from in the direction, as in the framework's
            // focus search: a cell beside a taller one is not above or below it.
            switch (direction) {
            case View.FOCUS_LEFT:
                if (!((c.right > r.right || c.left >= r.right) && c.left > r.left)) continue;
                major = c.left - r.right;
                minor = r.centerY() - c.centerY();
                break;
            case View.FOCUS_RIGHT:
                if (!((c.left < r.left || c.right <= r.left) && c.right < r.right)) continue;
                major = r.left - c.right;
                minor = r.centerY() - c.centerY();
                break;
            case View.FOCUS_UP:
                if (!((c.bottom > r.bottom || c.top >= r.bottom) && c.top > r.top)) continue;
                major = c.top - r.bottom;
                minor = r.centerX() - c.centerX();
                break;
            default:
                if (!((c.top < r.top || c.bottom <= r.top) && c.bottom < r.bottom)) continue;
                major = r.top - c.bottom;
                minor = r.centerX() - c.centerX();
                break;
            }
            major = Math.max(0, major);
            long score = 13 * major * major + minor * minor;
            if (score < bestScore) {
                bestScore = score;
                best = v;
            }
        }
        if (best == null && loop) {
            if (direction == View.FOCUS_RIGHT) {
                best = firstVisible();
            } else if (direction == View.FOCUS_LEFT) {
                best = lastVisible();
            }
            if (best == from) {
                best = null;
            }
        }
        return best;
    }
}
