package app.dialog;

import android.view.View;

/**
 * Told when a focus container moves its selection by a D-pad key; direction is one of
 * View.FOCUS_LEFT, FOCUS_UP, FOCUS_RIGHT, FOCUS_DOWN.
 */
public interface FocusMovingListener {
    void onFocusMoving(int direction, View from, View to);
}
