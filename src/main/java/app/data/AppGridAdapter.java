/*
 * Backs a FocusGridView with a list of AppInfo, drawing each cell as an AppGridItemView built from
 * the context given at construction. setApps keeps the caller's list itself, so later changes to
 * that list are read by the next getCount, getItem or getItemView call.
 */
package app.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zalveno.tvui.widget.FocusGridView;
import com.zalveno.qdguanghan.ui.AppGridItemView;

import net.wellenia.ui.app.AppInfo;

import java.util.ArrayList;

public class AppGridAdapter extends FocusGridView.GridAdapter {
	ArrayList<AppInfo> apps;
	Context context;

	public AppGridAdapter(Context context) {
		this.context=context;
	}
	public int getCount() {
		if(apps==null)
			return 0;
		return apps.size();
	}

    @Override
    public long getItemId(int position) {
        return position;
    }

	
	public void setApps(ArrayList<AppInfo> apps) {
		this.apps = apps;
	}
	
	public AppInfo getItem(int position) {
		if(apps==null)
			return null;
		return apps.get(position);
	}
	
	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		if(apps==null) 
			return null;
		// Reused views are cast to AppGridItemView, so a recycled view of another class would
		// throw ClassCastException.
		if(convertView == null) {
			convertView = new AppGridItemView(context);
		}
		
		AppGridItemView ai = (AppGridItemView) convertView;
		// For a position past the list end the view is returned without new data, keeping whatever
		// it showed before.
		if(position<apps.size()) {
			AppInfo appItem = apps.get(position);
			ai.setAppItem(appItem);
		}
		return ai;
	}


}
