package app.dialog;

import android.view.View;

/**
 * Told when a focus container selects or deselects one of its children.
 */
public interface ChildSelectListener {
    void onChildViewSelected(View child, boolean selected);
}
