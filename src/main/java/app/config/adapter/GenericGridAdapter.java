package app.config.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.zalveno.tvui.widget.FocusGridView;

import java.util.List;

/**
 * A generic grid view adapter that can be used with any item.
 * You only need to set the items to display, and a renderer to render it.
 *
 * @param <T> type of the displayed items
 */
public class GenericGridAdapter<T> extends FocusGridView.GridAdapter {

    private List<T> items;
    private ItemRenderer<T> renderer = null;

    /**
     * Do render view, left the rest to renderer
     */
    @Override
    public View getItemView (int position, View api_convertView, ViewGroup parent) {
        // Throws NullPointerException if setRenderer was never called; the renderer gets the
        // recycled view as it is.
        return renderer.render(position, items.get(position), api_convertView,parent);
    }

    /**
     * Set the displaying items.
     * @param items the items to display
     */
    public void setItems(List<T> items) {
        // The list is kept by reference, not copied, so later changes to it appear on the next
        // count or render.
        this.items = items;
    }

    /**
     * Set a external renderer instance, please make sure
     * the renderer will return non-null item-view, unless
     * you know the possible consequence.
     * @param renderer the renderer that builds the item views
     */
    public void setRenderer(ItemRenderer<T> renderer) {
        this.renderer = renderer;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid can be attached before setItems.
        return (items==null) ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        // Unlike getCount there is no null check here, so calling this before setItems throws.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow an item when the list changes.
        return position;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public interface ItemRenderer<T> {
        public View render(int position, T item, View api_convertView, ViewGroup parent);
    }
}
