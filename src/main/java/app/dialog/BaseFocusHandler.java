package app.dialog;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalveno.tvui.widget.FocusPosViewProvider;

/**
 * The focus effect of a container that keeps focus itself: one child is selected, the D-pad
 * moves the selection to the nearest visible child in that direction, CENTER/ENTER clicks the
 * container, and the selected child is marked selected, scaled, drawn last and outlined by the
 * shadow and highlight drawables, which slide from the previous child over the moving duration.
 * The container passes on its focus changes, keys, drawing and drawing order; subclasses may
 * refine the keys, the selection (setSelectView), the frame of a child (getViewRect) and the
 * drawing (drawFocus).
 */
public class BaseFocusHandler {
    private final ViewGroup host;
    private ChildSelectListener childSelectListener;
    private FocusMovingListener movingListener;
    private Drawable highlight;
    private Drawable shadow;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private long duration = 300;
    private boolean excludePadding = false;
    private boolean keepFocus = false;

    private View selected;
    private boolean pressed = false;
    private final Rect fromRect = new Rect();
    private final Rect drawnRect = new Rect();
    private boolean drawn = false;
    private long animationStart = -1;

    public BaseFocusHandler(ViewGroup host) {
        this.host = host;
    }

    public void setOnChildViewSelectedListener(ChildSelectListener l) {
        childSelectListener = l;
    }

    public void setOnMovingFocusListener(FocusMovingListener l) {
        movingListener = l;
    }

    /**
     * @param res drawable resource of the highlight, 0 for none
     */
    public void setFocusHighlightDrawable(int res) {
        highlight = res == 0 ? null : host.getContext().getDrawable(res);
        host.invalidate();
    }

    public void setFocusShadowDrawable(int res) {
        shadow = res == 0 ? null : host.getContext().getDrawable(res);
        host.invalidate();
    }

    public void setFocusScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        if (selected != null && isShowing()) {
            applyScale(selected, true);
        }
    }

    public void setFocusMovingDuration(long millis) {
        duration = millis;
    }

    /**
     * When true the highlight is drawn around the child's content, inside its padding.
     */
    public void setExcludePadding(boolean exclude) {
        excludePadding = exclude;
        host.invalidate();
    }

    /**
     * When true the selected child keeps its highlight while the container has no focus.
     */
    public void setKeepFocus(boolean keep) {
        keepFocus = keep;
        host.invalidate();
    }

    public View getSelectedView() {
        if (selected != null && selected.getParent() != host) {
            selected = null;
        }
        return selected;
    }

    public int getSelectedViewIndex() {
        View view = getSelectedView();
        return view != null ? host.indexOfChild(view) : -1;
    }

    public void setSelectedViewIndex(int index) {
        setSelectView(index >= 0 && index < host.getChildCount() ? host.getChildAt(index) : null);
    }

    /**
     * Makes view (a child, or null for none) the selected child. While the highlight shows, the
     * old child is told it lost the selection, the new one that it has it, and the highlight
     * slides over.
     */
    public void setSelectView(View view) {
        View old = getSelectedView();
        if (view == old) {
            return;
        }
        boolean showing = isShowing();
        if (old != null && showing) {
            applyScale(old, false);
            notifySelected(old, false);
        }
        selected = view;
        if (view != null && showing) {
            if (drawn) {
                fromRect.set(drawnRect);
                animationStart = SystemClock.uptimeMillis();
            }
            applyScale(view, true);
            notifySelected(view, true);
        }
        host.invalidate();
    }

    /**
     * Puts the highlight straight onto the selected child, without sliding.
     */
    public void resetFocus() {
        drawn = false;
        animationStart = -1;
        View view = getSelectedView();
        if (view != null) {
            applyScale(view, isShowing());
        }
        host.invalidate();
    }

    public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        View view = getSelectedView();
        if (gainFocus) {
            if (view == null) {
                view = selected = firstVisible();
                drawn = false;
            }
            if (view != null) {
                applyScale(view, true);
                notifySelected(view, true);
            }
        } else if (!keepFocus && view != null) {
            applyScale(view, false);
            notifySelected(view, false);
        }
        host.invalidate();
    }

    /**
     * D-pad keys move the selection (true when it moved); CENTER/ENTER are taken for the click
     * on their release.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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
            return true;
        default:
            return false;
        }
        View from = getSelectedView();
        View next = findNext(from, direction);
        if (next == null) {
            return false;
        }
        if (movingListener != null) {
            movingListener.onFocusMoving(direction, from, next);
        }
        setSelectView(next);
        return true;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            boolean wasPressed = pressed;
            pressed = false;
            if (wasPressed && getSelectedView() != null) {
                host.performClick();
            }
            return wasPressed;
        }
        return false;
    }

    /**
     * The selected child is drawn last, on top of its neighbours.
     */
    public int getChildDrawingOrder(int childCount, int i) {
        int index = getSelectedViewIndex();
        if (index < 0 || index >= childCount) {
            return i;
        }
        if (i == childCount - 1) {
            return index;
        }
        return i >= index ? i + 1 : i;
    }

    /**
     * Draws the shadow and the highlight around the selected child while the highlight shows.
     */
    public void drawFocus(Canvas canvas) {
        View view = getSelectedView();
        if (view == null || !isShowing() || view.getVisibility() != View.VISIBLE) {
            return;
        }
        Rect target = new Rect();
        getViewRect(getTargetView(view), target);
        Rect rect = new Rect(target);
        if (drawn && animationStart >= 0 && duration > 0) {
            float f = (SystemClock.uptimeMillis() - animationStart) / (float) duration;
            if (f < 1.0f) {
                rect.set(fromRect.left + (int) ((target.left - fromRect.left) * f),
                        fromRect.top + (int) ((target.top - fromRect.top) * f),
                        fromRect.right + (int) ((target.right - fromRect.right) * f),
                        fromRect.bottom + (int) ((target.bottom - fromRect.bottom) * f));
                host.invalidate();
            } else {
                animationStart = -1;
            }
        }
        drawFocus(canvas, rect, shadow);
        drawFocus(canvas, rect, highlight);
        drawnRect.set(rect);
        drawn = true;
    }

    /**
     * Draws drawable around rect, its padding outside the rect.
     */
    protected void drawFocus(Canvas canvas, Rect rect, Drawable drawable) {
        if (drawable == null) {
            return;
        }
        Rect padding = new Rect();
        drawable.getPadding(padding);
        drawable.setBounds(rect.left - padding.left, rect.top - padding.top,
                rect.right + padding.right, rect.bottom + padding.bottom);
        drawable.draw(canvas);
    }

    /**
     * The view the highlight goes around for child: the view its FocusPosViewProvider names, else
     * the child itself.
     */
    protected View getTargetView(View child) {
        View inner = child instanceof FocusPosViewProvider
                ? ((FocusPosViewProvider) child).getFocusPosView() : null;
        return inner != null ? inner : child;
    }

    /**
     * The frame of view (a child, or a view inside one) in the container's coordinates, less its
     * padding when asked, grown by the focus scale about the centre of the child holding it.
     */
    protected void getViewRect(View view, Rect rect) {
        View child = frameInHost(view, rect);
        if (excludePadding) {
            rect.left += view.getPaddingLeft();
            rect.top += view.getPaddingTop();
            rect.right -= view.getPaddingRight();
            rect.bottom -= view.getPaddingBottom();
        }
        if (child != null) {
            float px = (child.getLeft() + child.getRight()) / 2f;
            float py = (child.getTop() + child.getBottom()) / 2f;
            rect.set((int) (px + (rect.left - px) * scaleX), (int) (py + (rect.top - py) * scaleY),
                    (int) (px + (rect.right - px) * scaleX), (int) (py + (rect.bottom - py) * scaleY));
        }
    }

    /**
     * True when view lies in the container and shows inside its bounds.
     */
    protected boolean isViewVisible(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect rect = new Rect();
        return frameInHost(view, rect) != null
                && Rect.intersects(rect, new Rect(0, 0, host.getWidth(), host.getHeight()));
    }

    /**
     * Sets rect to the unscaled frame of view in the container's coordinates and returns the child
     * of the container that holds it, or null when view is not inside the container.
     */
    private View frameInHost(View view, Rect rect) {
        rect.set(0, 0, view.getWidth(), view.getHeight());
        View v = view;
        while (v.getParent() != host) {
            rect.offset(v.getLeft(), v.getTop());
            if (!(v.getParent() instanceof View)) {
                return null;
            }
            v = (View) v.getParent();
        }
        rect.offset(v.getLeft(), v.getTop());
        return v;
    }

    private boolean isShowing() {
        return host.hasFocus() || keepFocus;
    }

    private void applyScale(View view, boolean on) {
        view.setScaleX(on ? scaleX : 1.0f);
        view.setScaleY(on ? scaleY : 1.0f);
    }

    private void notifySelected(View view, boolean isSelected) {
        view.setSelected(isSelected);
        if (childSelectListener != null) {
            childSelectListener.onChildViewSelected(view, isSelected);
        }
    }

    private View firstVisible() {
        for (int i = 0; i < host.getChildCount(); i++) {
            View v = host.getChildAt(i);
            if (v.getVisibility() == View.VISIBLE) {
                return v;
            }
        }
        return null;
    }

    /**
     * The visible child nearest to from in the direction, weighing distance along the direction
     * 13 times more than sideways, as the framework's focus search does.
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
            switch (direction) {
            case View.FOCUS_LEFT:
                if (r.centerX() >= c.centerX()) continue;
                major = c.left - r.right;
                minor = r.centerY() - c.centerY();
                break;
            case View.FOCUS_RIGHT:
                if (r.centerX() <= c.centerX()) continue;
                major = r.left - c.right;
                minor = r.centerY() - c.centerY();
                break;
            case View.FOCUS_UP:
                if (r.centerY() >= c.centerY()) continue;
                major = c.top - r.bottom;
                minor = r.centerX() - c.centerX();
                break;
            default:
                if (r.centerY() <= c.centerY()) continue;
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
        return best;
    }
}
