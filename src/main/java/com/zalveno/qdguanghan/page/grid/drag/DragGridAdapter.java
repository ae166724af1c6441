package com.zalveno.qdguanghan.page.grid.drag;

import java.util.List;

/**
 * Adapter of a FocusDraggableGridView: while an item is moved the grid swaps entries of
 * getItems() and then calls notifyDataSetChanged.
 */
public interface DragGridAdapter {
    List<?> getItems();

    void notifyDataSetChanged();
}
