package com.zalveno.qdguanghan.activity;

import android.view.View;
import android.widget.AdapterView;

/**
 * NetTVActivity's left list: the title above the list names the selected entry.
 */
public class LeftListListener implements AdapterView.OnItemSelectedListener {
	private final NetTVActivity activity;

	public LeftListListener(NetTVActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		activity.titleView.setText(String.valueOf(parent.getItemAtPosition(position)));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
