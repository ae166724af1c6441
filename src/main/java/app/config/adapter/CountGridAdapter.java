/*
 * Lets a grid show a number of cells fixed by setCount while a ViewSource builds each cell, so no
 * item list is held. Both setters must run before the grid asks for views: getItemView calls the
 * source directly and getCount only reports the stored number.
 */
package app.config.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.zalveno.tvui.widget.FocusGridView;

/**
 * Any viewSource that can vend a total count views to grid view
 */
public class CountGridAdapter extends FocusGridView.GridAdapter {
    private ViewSource viewSource = null;
    private int count;

    @Override
    public View getItemView (int position, View api_convertView, ViewGroup parent) {
        return viewSource.getView(position,api_convertView,parent);
    }

    public interface ViewSource {
        public View getView(int position, View api_convertView, ViewGroup parent);
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setViewSource(ViewSource viewSource) {
        this.viewSource = viewSource;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
     public Object getItem(int position) {
        // No backing data exists, so every position yields null.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
