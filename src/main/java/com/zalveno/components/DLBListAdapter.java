package com.zalveno.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalveno.bylapps.R;

import java.util.List;

/**
 * Rows of a DLBListView: one text row per item, showing String.valueOf(item) in the view with id
 * focus_item. The listener hears the selection changes of the list that shows the rows. A null
 * list gives no rows.
 */
public class DLBListAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final AdapterView.OnItemSelectedListener listener;
	private final List<?> items;

	public DLBListAdapter(Context context, AdapterView.OnItemSelectedListener listener, List<?> items) {
		this.inflater = LayoutInflater.from(context);
		this.listener = listener;
		this.items = items;
	}

	public AdapterView.OnItemSelectedListener getOnItemSelectedListener() {
		return listener;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : inflater.inflate(R.layout.dlb_list_item, parent, false);
		((TextView) row.findViewById(R.id.focus_item)).setText(String.valueOf(getItem(position)));
		return row;
	}
}
